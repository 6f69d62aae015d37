/*
 * Builds the college-search form: an arts/science type spinner, a score field, an optional
 * province spinner and a two-way status toggle. On search it validates these and starts
 * ListCollege with every value packed as a String in a Bundle under "bundle". onCreate inflates
 * the layout through getParent(), so the activity must run inside a parent such as
 * SelectSchoolGroup; initDisplay then wires every view. setprovinceList fills the province list
 * before its adapter is built, and the two toggle listeners keep status in step with the
 * highlighted button. The title icon opens PersonalActivity and the share icon opens
 * ShareActivity.
 */
package com.example.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.method.Method;
import com.example.sschool.ListCollege;
import com.example.sschool.PersonalActivity;
import com.example.sschool.R;
import com.example.sschool.ShareActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 智能选校activity
 */
public class SelectSchoolActivity extends Activity {
	
	private ImageView titleImageView;
	private TextView titleTextView;

	/**
	 * Index 0 is a prompt: a selected position of 1 or 2 is sent as studenttype, and position 0
	 * blocks the search.
	 */
	private static final String[] type = { "选择文理科类型", "文科", "理科" };
	private ArrayAdapter<String> adapter,  selectAdapter;
	
	private EditText edit_lastscore;
	private Spinner spinner;
	private Spinner spi_pro;
	private Button btn_search;
	private ImageView share_icon_select;
	
	private ArrayList<String> provinceList;
	private	HashMap<String,String> provinceMap;
	
    private TextView tv_status_b, tv_status_f;
	private String spi_province;
	private ArrayList<String> selectList;
	/**
	 * Set to 0 by tapping tv_status_b and to 1 by tapping tv_status_f, and sent as the "status"
	 * extra; it is 0 until either button is tapped.
	 */
	private int status = 0;
	
	//以下无用
	InetAddress inetAddress = null;
	Thread mThread = null;
	String getIp4P = null;
	String[] ip = null;
	String[] mac = null;
	String[] name = null;
	int[] online = null;
	int[][] map = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflating with the parent activity's context means getParent() must be non-null, so this
		// activity has to be launched inside an ActivityGroup; initDisplay's findViewById calls
		// find views only because this view is set as content first.
		View v = LayoutInflater.from(getParent()).inflate(R.layout.select, null);
		setContentView(v);
		initDisplay(v);
	}
	
	// 点击Activity后收起键盘
    public boolean onTouchEvent(MotionEvent event) {        
        // Only touches not consumed by a child view reach here, so tapping empty space closes the
        // keyboard opened by the focused view.
        InputMethodManager im = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            im.hideSoftInputFromWindow(focus.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	
    }
    
    @Override
    protected void onDestroy() {
    	destoryThread();
    	super.onDestroy();
    }
    
    private void destoryThread(){
    	
    }
    
	private void initDisplay(View v) {
		titleImageView = (ImageView) findViewById(R.id.titleImageView);
		titleImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectSchoolActivity.this,PersonalActivity.class);
				startActivity(intent);
			}
		});
		
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.select);
    	
    	// Must run before the province adapter below is built, because that adapter wraps
    	// provinceList.
    	setprovinceList();
    	
    	share_icon_select = (ImageView) findViewById(R.id.share_icon_select);
		share_icon_select.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent toShare = new Intent();
				toShare.setClass(SelectSchoolActivity.this, ShareActivity.class);
				startActivity(toShare);
			}
		});
		
    	spi_pro = (Spinner) findViewById(R.id.spi_prov);
		edit_lastscore = (EditText) findViewById(R.id.edit_lastscore);
    	spinner = (Spinner) findViewById(R.id.spinner_type);
		   
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, type);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner.setAdapter(adapter);
		  
		// Both spinners share one listener class, which restyles whichever item view becomes
		// selected.
		spi_pro.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
    	spinner.setVisibility(View.VISIBLE);
		
		// A position in this adapter is what the search sends as "province": 0 is the optional
		// prompt, 1 is 全国, 2 is 北京, and so on.
		ArrayAdapter<String> pro_ada = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, provinceList);
		spi_pro.setAdapter(pro_ada);
		
		tv_status_b = (TextView)findViewById(R.id.tv_status_b);
		tv_status_f = (TextView)findViewById(R.id.tv_status_f);
		tv_status_b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Highlights tv_status_b with its pressed background and dark text, reverts
				// tv_status_f, and records status 0; the listener below mirrors this for status 1.
				tv_status_b.setBackgroundResource(R.drawable.select_btn_risk_pre_hdpi);
				tv_status_b.setTextColor(Color.parseColor("#000000"));
				tv_status_f.setBackgroundResource(R.drawable.select_btn_safe_hdpi);
				tv_status_f.setTextColor(Color.parseColor("#ffffff"));
				status = 0;
			}
		});
		tv_status_f.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tv_status_b.setBackgroundResource(R.drawable.select_btn_risk_hdpi);
				tv_status_b.setTextColor(Color.parseColor("#ffffff"));
				tv_status_f.setBackgroundResource(R.drawable.select_btn_safe_pre_hdpi);
				tv_status_f.setTextColor(Color.parseColor("#000000"));
				status = 1;
			}
		});

		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in order: type, empty score, numeric score, then network. The first
				// failure shows a toast and nothing is launched.
				if (spinner.getSelectedItemPosition() == 0) {
					Toast.makeText(SelectSchoolActivity.this, "请选择文理科类型！", Toast.LENGTH_SHORT).show();
				} else {
					if (edit_lastscore.length() == 0) {
						Toast.makeText(SelectSchoolActivity.this, "请输入高考分数！",
								Toast.LENGTH_SHORT).show();
					} else{
						try {
							// Integer.valueOf throws on non-digits or on values beyond int range,
							// such as "abc" or "9999999999", and the catch shows the same toast.
							// "0" and any positive int pass; only negatives are refused here.
							if (Integer.valueOf(edit_lastscore.getText().toString()) < 0) {
								Toast.makeText(SelectSchoolActivity.this, "请输入正确的高考分数！",
										Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e) {
							Toast.makeText(SelectSchoolActivity.this, "请输入正确的高考分数！", Toast.LENGTH_SHORT).show();
							return;
						}
						if (!Method.isNetworkAvailable(getApplication())) {
							Toast.makeText(SelectSchoolActivity.this, "请检查网络！",
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							// Every extra is a String. For example, type 理科 with score 560, status
							// 1 and 北京 chosen gives score "560", studenttype "2", status "1",
							// school "" and province "2".
							Intent intent = new Intent(SelectSchoolActivity.this,ListCollege.class);
							Bundle bd = new Bundle();
							bd.putSerializable("score", edit_lastscore.getText().toString());
							bd.putSerializable("studenttype", String.valueOf(spinner.getSelectedItemPosition()));
							bd.putSerializable("status", String.valueOf(status));
							bd.putSerializable("school", "");
							bd.putSerializable("province", String.valueOf(spi_pro.getSelectedItemPosition()));
							intent.putExtra("bundle", bd);
							startActivity(intent);
						}
					}
				}
			}
		});
	}
	

	private void initData() {
		
	}
	
	private void initDataBase() {
		
	}

	/**
	 * Casts the selected view to TextView, which holds for both adapters here because
	 * simple_spinner_item and simple_list_item_1 are single TextViews. Each selection resets that
	 * view to 17sp, left-aligned.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			TextView tv = (TextView) arg1;	
			tv.setTextSize(17f);
			tv.setGravity(Gravity.LEFT);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}
	
	
	public void setprovinceList(){
		// Fresh collections are created on each call, so calling again rebuilds the lists rather
		// than appending to them.
		provinceList = new ArrayList<String>();
    	provinceMap = new HashMap<String, String>();
    	
    	// The order of these adds defines the position numbers the search sends, so inserting or
    	// reordering entries changes which province a given number means.
    	provinceList.add("意向报考省份[选填]");
    	provinceList.add("全国");
    	provinceList.add("北京");
    	provinceList.add("上海");
    	provinceList.add("天津");
    	provinceList.add("重庆");
    	provinceList.add("黑龙江");
    	provinceList.add("吉林");
    	provinceList.add("辽宁");
    	provinceList.add("山东");
    	provinceList.add("山西");
    	provinceList.add("陕西");
    	provinceList.add("河北");
    	provinceList.add("河南");
    	provinceList.add("湖北");
    	provinceList.add("湖南");
    	provinceList.add("海南");
    	provinceList.add("江苏");
    	provinceList.add("江西");
    	provinceList.add("广东");
    	provinceList.add("广西");
    	provinceList.add("云南");
    	provinceList.add("贵州");
    	provinceList.add("四川");
    	provinceList.add("内蒙古");
    	provinceList.add("宁夏");
    	provinceList.add("甘肃");
    	provinceList.add("青海");
    	provinceList.add("西藏");
    	provinceList.add("新疆");
    	provinceList.add("安徽");
    	provinceList.add("浙江");
    	provinceList.add("福建");
    	
    	// Starts at 1 to skip the prompt and maps each name to its position as a string, e.g. "上海"
    	// to "3".
    	for(int i = 1; i < provinceList.size(); i++){
    		provinceMap.put(provinceList.get(i), i+"");
    	}
	}
}
