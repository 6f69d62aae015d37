/*
 * Gathers stateless static helpers: HTTP GET calls to the app backend that read a JSON "status"
 * field, storage and file-path helpers, package version and telephony lookups, a small SQLite
 * table of school names kept in downlog.db, six-digit code creation and SMS sending, a date-window
 * check and a connectivity test. Each network or database method opens its own client or database,
 * so calls share no state. The school methods depend on the schoolinfo table, which saveSchool and
 * creatSchoolInfo create if it is missing. Until it exists, checkSchool's query fails and it
 * returns true, the same answer as for a name not yet stored.
 */
package com.example.method;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.example.list.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.sql.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Method {
	/**
	 * Sends uid=sid as a query string and returns true only for an HTTP 200 reply whose JSON
	 * status is the string "0"; any other status, any other HTTP code or any exception, including
	 * a missing status key, gives false.
	 */
	public static boolean checkPost(String sid)
	{
		HttpClient httpclient = new DefaultHttpClient();
		String uri = "http://www.app-backend.example/user/shell/uid/";
		String param ="uid=" + sid;
		String reuri = uri + "?" +param;

		final HttpGet get = new HttpGet(reuri);
		HttpResponse res;
		
		try {
			res = httpclient.execute(get);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(res.getEntity());
				JSONObject jb = new JSONObject(rev);
				if(jb.getString("status").equals("0"))
				{
					Log.d("TAGg", "Check success");
					return true;
				}
			}
		} catch (Exception e) {
			Log.d("TAGg", e.toString());
		} 
		return false;
	}
	
	/**
	 * Unlike checkPost, the uid is a path segment and statuses "0" and "2" both pass, but the
	 * result is true only if city is not the literal text "null", so {"status":"2","city":"null"}
	 * returns false.
	 */
	public static boolean informationGet(String sid)
	{
		boolean rs = false;
		HttpClient http = new DefaultHttpClient();
		String uri = "http://www.app-backend.example/user/index/uid/"+sid;
		final HttpGet get = new HttpGet(uri);
		HttpResponse res;
		
		try {
			res = http.execute(get);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(res.getEntity());
				JSONObject jb = new JSONObject(rev);
				if(jb.getString("status").equals("0") || jb.getString("status").equals("2"))
				{
					Log.d("TAGg", "Information success");
					if(!jb.getString("city").equals("null"))
						rs = true;
				}
			}
		} catch (Exception e) {}
		// Exceptions are swallowed silently, so a network failure returns the same false as
		// incomplete data.
		return rs;
	}
	
	
	/**
	 * Returns null instead of a path whenever hasSdcard reports that external storage is not
	 * mounted, so callers must check for null.
	 */
	public static String getSDRootPath(){
		
		String sdPath = null;
		final boolean sdCardExist = hasSdcard();
		if (sdCardExist) {
			sdPath = Environment.getExternalStorageDirectory().toString(); // 获取根目录
		}
		return sdPath;
	}

	/**
	 * 检查是否存在SDCard
	 */
	public static boolean hasSdcard() {

		// Only the MEDIA_MOUNTED state counts; a read-only mount or any other state gives false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 获取保存目录下的文件，目录不存在时先创建
	 */
	public static File getFilePath(String filePath,String fileName) {
		// The directory is made first and the path is then joined by plain concatenation, so
		// filePath must end with a separator: "/sdcard/app/" plus "a.txt" gives /sdcard/app/a.txt.
		File file = null;
		makeRootDirectory(filePath);
		try {
			file = new File(filePath + fileName);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return file;
	}	

		/**
		 * 创建根目录文件夹
		 * 
		 * @param filePath
		 */
		public static void makeRootDirectory(String filePath) {

			try {
				File file = new File(filePath);
				if (!file.exists()) {
					// mkdir creates only the last path segment, so its parent must already exist;
					// the boolean result is ignored.
					file.mkdir();
				}
			} catch (Exception e) {
			}
		}
		
		
		public static int getVerCode(Context context) {
			// -1 marks a failed package lookup; otherwise the manifest versionCode is returned.
			int verCode = -1;
			try {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				verCode = packInfo.versionCode;
				
				System.out.println("nowcode---?>>>" +verCode);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e( "RG", e.getMessage());
			}
			return verCode;
		}
		public static String getVerName(Context context) {
			// "0.0" is returned when the app's own package name cannot be resolved.
			String verName = "0.0";
			try {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				verName = packInfo.versionName;
				System.out.println("nowcode---?>>>" +verName);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e( "RG", e.getMessage());
			}
		return verName;
	}
		
		// 取出IMEI号
		public static String getLocalIMEI(Context context) {
			TelephonyManager telephonemanager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The device id is returned unchanged and may be null when the platform supplies none.
			String IMEI = telephonemanager.getDeviceId();

			return IMEI;
		}
		
		// 取出电话号码
		public static String getNativePhoneNumber(Context context) {
			String NativePhoneNumber = null;
			TelephonyManager telephonemanager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number may give null or an empty string when the SIM does not store the
			// number; the value is passed through unchanged.
			NativePhoneNumber = telephonemanager.getLine1Number();
			return NativePhoneNumber;
		}
		// 取出手机的MAC号
		public static String getMac() {

			String macSerial = null;
			String str = "";

			try {
				// Reads the wlan0 hardware address by running cat in a child process and keeping
				// the first line it prints.
				Process pp = Runtime.getRuntime().exec(
						"cat /sys/class/net/wlan0/address ");
				InputStreamReader ir = new InputStreamReader(pp.getInputStream());
				LineNumberReader input = new LineNumberReader(ir);

				// The loop ends at the first non-null line, trimmed of spaces; if the command
				// prints nothing, macSerial stays null.
				for (; null != str;) {
					str = input.readLine();
					if (str != null) {
						macSerial = str.trim();// 去空格
						break;
					}
				}
				// Closing the reader and destroying the process releases the child; on an
				// IOException the trace is printed and whatever was read is returned.
				input.close();
				pp.destroy();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return macSerial;
		}
		
		// 取出手机的运营商
		public static String getProvidersName(Context context) {
			// Null is returned for any IMSI prefix other than the four listed, for example
			// "46011..."; a null IMSI throws inside the try and also ends with null.
			String ProvidersName = null;
			try {
				TelephonyManager telephonemanager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// 返回SIM卡的IMSI
				String IMSI = telephonemanager.getSubscriberId();
				System.out.print("IMSI是：" + IMSI);
				// IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动，01是中国联通，03是中国电信。
				if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
					ProvidersName = "中国移动";
				} else if (IMSI.startsWith("46001")) {
					ProvidersName = "中国联通";
				} else if (IMSI.startsWith("46003")) {
					ProvidersName = "中国电信";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			return ProvidersName;
		}
		
		
		/**
		 * Joins fifteen labelled TelephonyManager values, each starting on a new line, into one
		 * string; any null value appears as the text null.
		 */
		public static String getPhoneInfo(Context context) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String s = "";
			s += "\nDeviceID(IMEI)" + tm.getDeviceId();
			s += "\nDeviceSoftwareVersion:" + tm.getDeviceSoftwareVersion();
			s += "\ngetLine1Number:" + tm.getLine1Number();
			s += "\nNetworkCountryIso:" + tm.getNetworkCountryIso();
			s += "\nNetworkOperator:" + tm.getNetworkOperator();
			s += "\nNetworkOperatorName:" + tm.getNetworkOperatorName();
			s += "\nNetworkType:" + tm.getNetworkType();
			s += "\nPhoneType:" + tm.getPhoneType();
			s += "\nSimCountryIso:" + tm.getSimCountryIso();
			s += "\nSimOperator:" + tm.getSimOperator();
			s += "\nSimOperatorName:" + tm.getSimOperatorName();
			s += "\nSimSerialNumber:" + tm.getSimSerialNumber();
			s += "\ngetSimState:" + tm.getSimState();
			s += "\nSubscriberId:" + tm.getSubscriberId();
			s += "\nVoiceMailNumber:" + tm.getVoiceMailNumber();
			return s;
		}
		
		
		//获取用户之前登录的imei号
		public static String getUserIMEI()
		{
			HttpClient httpclient = new DefaultHttpClient();
			String uri = "http://www.app-backend.example/passport/imei/uid/";
			// The session from UserInfo is appended directly as the last path segment; the result
			// stays empty unless the reply is HTTP 200 with status "0", in which case the imei
			// field is returned.
			String reuri = uri + UserInfo.getInfo().getSession();
			String imei = "";
			Log.d( "TAGtg", uri);
			final HttpGet get = new HttpGet(reuri);
			HttpResponse res;
			
			try {
				res = httpclient.execute(get);
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String rev = EntityUtils.toString(res.getEntity());
					Log.d("TAGg", rev);
					JSONObject obj = new JSONObject(rev);
					if (obj.getString("status").equals("0")) {
						imei = obj.getString("imei");
					}
				}
			} catch (Exception e) {
				Log.d( "TAGg", e.toString());
			}
			return imei;
		}
		
		public static boolean checkSchool ( Context context ,String schoolName) {
			// Returns false only when a row with exactly this name is found; it returns true when
			// the name is absent and also when the query throws, as it does before schoolinfo
			// exists.
			File f = context.getDatabasePath("downlog.db").getParentFile();
			
			String FullPath = f.getPath() +"/downlog.db";
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FullPath, null);
			
			Cursor cursor = null;
			try{
				cursor = db.rawQuery("select schoolName from schoolinfo where schoolName=?", new String[] { schoolName });
				while (cursor.moveToNext()) 
					if (cursor.getString(0).equals(schoolName))//学校已存在
						return false;
				cursor.close();
			}
			catch( Exception e ) {
				e.printStackTrace();
				return true;
			}
			finally {
				// The finally block runs on every exit, including the early return false, so the
				// cursor and the database are closed on each path.
				if (cursor != null)
					cursor.close();
				db.close();
			}
			
			return true;
		}
		
		public static void saveSchool ( Context context ,String schoolName,String schoolId) {
			
			File f = context.getDatabasePath("downlog.db").getParentFile();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f.getPath()+"/downlog.db", null);
			// schoolName is the primary key, so inserting a name already stored makes execSQL
			// throw; a true result from checkSchool before this call avoids that case.
			String sql="create table if not exists schoolinfo(schoolName varchar(255) primary key,schoolId varchar(255))";
			db.execSQL(sql);
			
			db.execSQL("insert into schoolinfo values(?,?)", new Object[] { schoolName, schoolId });
			db.close();
		}
		public static void creatSchoolInfo( Context context ) {
			File f = context.getDatabasePath("downlog.db").getParentFile();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f.getPath()+"/downlog.db", null);
			// Uses the same table definition as saveSchool, so whichever runs first creates the
			// table and the other's statement then does nothing.
			String sql="create table if not exists schoolinfo(schoolName varchar(255) primary key,schoolId varchar(255))";
			db.execSQL(sql);
			db.close();
		}
		
		
		public static void delFromDatabase( Context context ,String schoolName) {
			File f = context.getDatabasePath("downlog.db").getParentFile();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f.getPath()+"/downlog.db", null);
			String sql="delete from schoolinfo where schoolName=?";
			// A failed delete is only logged; deleting a name that is not stored changes no rows
			// and raises no error.
			try{db.execSQL(sql, new Object[] { schoolName });}catch(Exception e){Log.d( "TAGg", e.toString());}
			db.close();
		}
		
		//创建验证码
		public static String createVcode()
		{
			String vcode = "";
			// Six draws of nextInt(10) each add one digit from 0 to 9, so the code is always six
			// characters long and may start with zero, for example 042917.
			SecureRandom random = new SecureRandom();
			for(int i = 0; i < 6; i++)
			{
				int tmp = random.nextInt(10);
				vcode += String.valueOf(tmp);
			}
			return vcode;
		}
		
		//发送手机验证码
		public static boolean sendVcode(String phoneNum, String vcode)
	    {   
	        try {     
	                
	            // 拼接Get请求链接
	        	String url = "http://sms.chanzor.com:8001/sms.aspx?action=send&account=" +
	        			"YOUR_SMS_ACCOUNT"+
	        			"&password="+
	        			"YOUR_SMS_PASSWORD"+
	        			"&mobile="+phoneNum+"&content="+"您的验证码为" + vcode +
	        			"(1分钟内使用有效)。祝您高考顺利，考入理想大学！【高考分析师】&sendTime=";
	        	
	            HttpGet httpRequsest = new HttpGet(url);
	            HttpClient httpClient = new DefaultHttpClient();
	            
	            HttpResponse httpResponse = httpClient.execute(httpRequsest);    
	            if (httpResponse.getStatusLine().getStatusCode() == 200)     
	            {     
	                String strResult = EntityUtils.toString(httpResponse.getEntity());
	                String strP = "<returnstatus>";
	                String strP2 = "</returnstatus>";
	                if(strResult.indexOf(strP)!=-1)
	                {
	                	// Success is read from the text between <returnstatus> and
	                	// </returnstatus>: for <returnstatus>Success</returnstatus>, start points
	                	// just past the opening tag and end points to the closing tag, giving
	                	// "Success" and true.
	                	int start = strResult.indexOf(strP)+strP.length();
	                    int end = strResult.indexOf(strP2);
	                    if(strResult.substring(start, end).equals("Success"))
	                	return true;
	                }
	            }   
	        } 
	        catch (Exception e) 
	        {     
	            e.printStackTrace();     

	        } 
	        return false;
	    }	
		
		public static boolean isTimeToExam()
		{
			int month = 6;
			int start_day = 3;
			int end_day = 10;
			try {
				// The date comes from a remote web server's Date header instead of the device
				// clock, and true is returned only from 3 to 10 June inclusive.
				URL url = new URL("http://www.baidu.com");//创建URL,包含网站地址
				URLConnection uc;
				uc = url.openConnection();//打开连接
				uc.connect();//连接
				
				long ld =	uc.getDate();//获取网站日期时间
				Date date = new Date(ld);
				// getMonth is zero-based, hence the +1: a June date gives 5 + 1 = 6; if the server
				// sends no Date header, getDate returns 0, the epoch, which falls outside the
				// window.
				int c_month = date.getMonth() + 1;
				int c_day = date.getDate();
				if(c_month == month && c_day >= start_day && c_day <= end_day)
					return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
				
			return false;
		}
		
	
		public static boolean isNetworkAvailable(Context c) {
			boolean have = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) c
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			// Without a ConnectivityManager the method falls through to return false.
			if (connectivityManager == null) {
			} else {
				// Returns true as soon as any listed network reports CONNECTED; each entry's state
				// and type are printed before that check, and an empty or null list gives false.
				NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						System.out.println(i + "===状态===" + info[i].getState());
						System.out.println(i + "===类型===" + info[i].getTypeName());
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}
			return have;
		}


}
