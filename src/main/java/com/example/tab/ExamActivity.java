/*
 * Shows a seat-lookup form only during the exam period reported by Method.isTimeToExam. Otherwise
 * it shows a panel whose button gives a fixed toast. The form's confirm button checks the exam
 * centre, room, seat number and mock score in that order, then opens ListSeatActivity with the
 * entered texts and the user's session. initData must run before initDisplay, since isExam decides
 * which panel is visible.
 */
package com.example.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.UserInfo;
import com.example.method.Method;
import com.example.sschool.ListSeatActivity;
import com.example.sschool.PersonalActivity;
import com.example.sschool.R;
import com.example.sschool.ShareActivity;

public class ExamActivity extends Activity{
	private LinearLayout layout_exam;
	private LinearLayout layout_time;
	private Button btn_time;
	private ImageView titleImageView;
	private TextView titleTextView;
	private ImageView share_icon_exam;
	private EditText edit_centre;
	private EditText edit_room;
	private EditText edit_number;
	private EditText edit_score;
	private Button btn_vertify;
	
	String[] ip = null;
	String[] mac = null;
	String[] name = null;
	String[] msg = null;
	String[] time = null;
	/**
	 * Set once in onCreate. It selects the visible panel and decides whether taps hide the
	 * keyboard.
	 */
	private boolean isExam = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflates with the parent activity's context, since ExamGroup starts this activity
		// embedded in itself.
		View contentView = LayoutInflater.from(this.getParent()).inflate(R.layout.exam, null);
        setContentView(contentView);
		
        initData();
		initDisplay();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The keyboard is hidden on taps only during the exam period, when the form is shown.
		if(isExam){
			 //点击屏幕后收起键盘
			InputMethodManager im = (InputMethodManager)
					 getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if(focus != null)
				im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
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
  super.onDestroy();
	}
	
	public void initData(){
		isExam = Method.isTimeToExam();
	}
	
	public void initDisplay()
	{
		layout_exam = (LinearLayout) findViewById(R.id.layout_exam);
		layout_time = (LinearLayout) findViewById(R.id.layout_time);
		btn_time = (Button) findViewById(R.id.btn_time);
		btn_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Toast.makeText(ExamActivity.this, "开放时间：6月3日-6月10日", Toast.LENGTH_SHORT).show();
			}
		});
		titleImageView = (ImageView) findViewById(R.id.titleImageView);
        titleImageView.setOnClickListener(new OnClickListener() 
        {
				@Override
				public void onClick(View arg0) 
				{
					Intent intent = new Intent(ExamActivity.this,
							PersonalActivity.class);
					ExamActivity.this.startActivity(intent);
				}
		});
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.exam);
		
		share_icon_exam = (ImageView)findViewById(R.id.share_icon_exam);
		share_icon_exam.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent toShare = new Intent();
				toShare.setClass(ExamActivity.this, ShareActivity.class);
				startActivity(toShare);
			}
		});
		
		edit_centre = (EditText) findViewById(R.id.edit_centre);
		edit_room = (EditText) findViewById(R.id.edit_room);
		edit_number = (EditText) findViewById(R.id.edit_number);
		edit_score = (EditText) findViewById(R.id.edit_score);
		
		btn_vertify = (Button) findViewById(R.id.btn_vertify);
		btn_vertify.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Validation stops at the first failing check, with one toast per failure.
				if(edit_centre.length() == 0)
					Toast.makeText(ExamActivity.this, "请输入考点名称！", Toast.LENGTH_SHORT).show();
				else if(edit_room.length() == 0)
					Toast.makeText(ExamActivity.this, "请输入考场号！", Toast.LENGTH_SHORT).show();
				else if(edit_number.length() == 0)
					Toast.makeText(ExamActivity.this, "请输入座位号！", Toast.LENGTH_SHORT).show();
				else{
					try{
						// The seat number must parse as an int and be non-negative. "12" passes,
						// while "-3", "12a", " 12" and values beyond int range all fail.
						int num = Integer.valueOf(edit_number.getText().toString());
						if(num<0){
							Toast.makeText(ExamActivity.this, "请输入正确的座位号！", Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (Exception e) {
						Toast.makeText(ExamActivity.this, "请输入正确的座位号！", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(edit_score.length() == 0)
						Toast.makeText(ExamActivity.this, "请输入模拟考试成绩！", Toast.LENGTH_SHORT).show();
					else{
						try{
							// Same rule as the seat number, so a score of 0 is accepted.
							int score = Integer.valueOf(edit_score.getText().toString());
							if(score<0){
								Toast.makeText(ExamActivity.this, "请输入正确的模拟考试成绩！", Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e) {
							Toast.makeText(ExamActivity.this, "请输入正确的模拟考试成绩！", Toast.LENGTH_SHORT).show();
							return;
						}
						
						Intent intent = new Intent(ExamActivity.this, ListSeatActivity.class);
						UserInfo user = UserInfo.getInfo();
						Bundle b = new Bundle();
						// The entered texts are passed, not the parsed ints, so "007" arrives as
						// "007".
						b.putSerializable("name", edit_centre.getText().toString());
						b.putSerializable("roomnum", edit_room.getText().toString());
						b.putSerializable("number", edit_number.getText().toString());
						b.putSerializable("score", edit_score.getText().toString());
						b.putSerializable("uid", user.getSession());
						intent.putExtra("bundle", b);
						startActivity(intent);
					}
				}
			}
		});
		// INVISIBLE keeps each hidden panel's space in the layout, unlike GONE.
		if(isExam){
			layout_exam.setVisibility(View.VISIBLE);
			layout_time.setVisibility(View.INVISIBLE);
		} else {
			layout_exam.setVisibility(View.INVISIBLE);
			layout_time.setVisibility(View.VISIBLE);
		}
	}
}
