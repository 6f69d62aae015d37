/*
 * Fetches a URL with a blocking HttpClient GET. For a 200 response whose body contains "<p>", it
 * returns the text between the first "<p>" and the first "</p>". Every other outcome, including a
 * caught exception, yields an empty string.
 */
package com.example.update;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetworkTool {
	
	public  static  String getContent(String filename) { 
	    HttpClient httpclient =new DefaultHttpClient();
	    try{  
	    	//提交请求的地址
	      HttpGet httpRequsest = new HttpGet(filename);
	      //发送请求即获取反回值
	      HttpResponse httpResponse = httpclient.execute(httpRequsest);
	      //请求成功时取出<p>与</p>之间的内容
	      if (httpResponse.getStatusLine().getStatusCode() == 200){
	    	 //返  回  字 符 串  
	        String  strResult = EntityUtils.toString(httpResponse.getEntity());
		        String strP = "<p>";
		        String strP2 = "</p>"; 
			  	if(strResult.indexOf(strP) != -1){
			  		int start = strResult.indexOf(strP)+strP.length();
			  		// The closing tag is searched from the start of the body. If "</p>" is absent,
			  		// substring throws and the catch leads to the empty-string return.
			  		int end = strResult.indexOf(strP2);
			  		return strResult.substring(start, end);
			  	}		  	
	      	}
	    }catch  (Exception e){ 
	        e.printStackTrace();  
	    }finally{
	        // Runs on success and failure alike, releasing the connections of this one-off client.
	        httpclient.getConnectionManager().shutdown();
	    }
	    return "";
	}
}
