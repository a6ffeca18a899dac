/*
 * Sends device and event reports to web APIs and turns their status codes into localized messages.
 * One shared instance, from getInstance, holds all state. mobileOpenLog and mobileConOk each build
 * a signed GET URL and fire it on a new thread through requestWebServer. requestWebServer2 does a
 * GET and reports its outcome through a ResultWebAPI, and getErrorCodeByStatus with
 * getDescByErrorCode turns that status into text. log2Web builds a JSON event and POSTs it on a
 * new thread; an empty reply puts it in a queue that a daemon timer retries every five seconds,
 * head first, until the queue drains.
 */
package com.belbevo.Framework;

import android.content.Context;
import android.os.Build;

import com.belbevo.Mobile2.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAPI
{
	// -----------------------------------------------
	// device deviceBind action log flag
	private boolean _bPHONE_BoundService=false;
	/**
	 * Each once-only flag is set the first time log2Web sends its log type and is never cleared,
	 * so that type is sent at most once per process.
	 */
	private boolean _bPHONE_Login=false;
	private boolean _bPHONE_Init=false;
	/**
	 * Non-null only while a retry timer is scheduled; queueLog creates it and the timer task
	 * clears it when the queue is empty, both under this instance's lock.
	 */
	private Timer _logTimer=null;
    /**
     * Queue of failed log posts in arrival order; every access goes through synchronized methods
     * or a block locked on this instance.
     */
    private ArrayList<LogItem> _alLog=new ArrayList<LogItem>();
    
    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private WebAPI(){}
	
	/**
	 * 单例对象实例
	 */
	private static volatile WebAPI _instance = null;

	/**
	 * Double-checked locking: the volatile field makes a fully built instance visible to other
	 * threads, and the second check inside the lock stops two racing threads from each creating
	 * one.
	 */
	public static WebAPI getInstance() 
	{
		if (_instance == null) 
		{
			synchronized (WebAPI.class) 
			{
				if (_instance == null) 
				{
					_instance = new WebAPI();
				}
			}
		}
			
		return _instance;
	}
	
	/**
	 * Reports an app-open event to the old API root without blocking the caller, and discards the
	 * server's reply.
	 */
	public void mobileOpenLog(final Context c)
    {
		if(c==null)
        	return;

        //获取手机MAC ID
        String sMacAddress=Tool.GetLocalMacAddress(c);
        // The MAC is read on the calling thread only as a guard, so an empty value sends nothing
        // and starts no thread.
        if(sMacAddress.length()<=0)
        	return;            
    	
    	// The request runs on its own thread so the caller never waits on the network; each call
    	// starts a new thread.
    	new Thread()
    	{
    		public void run()
    		{
    			String sPhoneType=getPhoneType();
    			// The MAC is read again inside the thread because the local from the guard is not
    			// visible in this anonymous class, which only captures the final Context.
    			String sMacAddress=Tool.GetLocalMacAddress(c);
    			// The sign is an MD5 over the raw, unencoded values concatenated in the same order
    			// as the query parameters, followed by the shared key; only the URL parameters are
    			// passed through encodeValue.
    			String sSign=Tool.md5(Config.OEM+sPhoneType+sMacAddress+Config.MD5_SIGN_KEY);
    			// 签名，sign =OEM+phonetype+macappr+MD5KEY
    			String api=Config.ROOT_OLD_API_URL+Config.URL_MOBILE_OPEN_LOG+
    					"oem="+Tool.encodeValue(Config.OEM)+
    					"&phonetype="+Tool.encodeValue(sPhoneType)+
    					"&macappr="+Tool.encodeValue(sMacAddress)+
    					"&sign="+Tool.encodeValue(sSign);
    			
    			try 
    			{
					// The response text is ignored, so only an exception thrown out of
					// requestWebServer reaches the error log below.
					requestWebServer(api);
				}
    			catch (Exception e) 
				{
    				e.printStackTrace();
    				LogManager.ErrorLog(getClass(),"WebAPI:mobileOpenLog, api= "+api);
				}
    		}
    	}.start();

    }   
	
	/**
	 * Same flow as mobileOpenLog with the same signed parameters, but aimed at the connection-ok
	 * endpoint.
	 */
	public void mobileConOk(final Context c)
    {
		if(c==null)
        	return;
			
		//获取手机MAC ID
		String sMacAddress=Tool.GetLocalMacAddress(c);
		if(sMacAddress.length()<=0)
			return;            
		
		new Thread()
    	{
    		public void run()
    		{
    			String sPhoneType=getPhoneType();
    			String sMacAddress=Tool.GetLocalMacAddress(c);
    			String sSign=Tool.md5(Config.OEM+sPhoneType+sMacAddress+Config.MD5_SIGN_KEY);
    			// 签名，sign =OEM+phonetype+macappr+MD5KEY
    			String api=Config.ROOT_OLD_API_URL+Config.URL_MOBILE_CON_OK+
    					"oem="+Tool.encodeValue(Config.OEM)+
    					"&phonetype="+Tool.encodeValue(sPhoneType)+
    					"&macappr="+Tool.encodeValue(sMacAddress)+
    					"&sign="+Tool.encodeValue(sSign);

    			try 
    			{
					requestWebServer(api);
					
				}
    			catch (Exception e) 
				{
    				e.printStackTrace();
    				LogManager.ErrorLog(getClass(), "WebAPI:mobileConOk, api= "+api);
				}
    		}
    	}.start();

    }
	
	/**
	 * Returns 0 only when the server answers HTTP 200 and the body is read in full; any other
	 * outcome returns -1. Each failure also sets a STATUS_CODE_* value in
	 * clsResultWebAPI.StatusCode. A null clsResultWebAPI returns -1 before any network access.
	 */
	public int requestWebServer2(String api,ResultWebAPI clsResultWebAPI)
	{
		int iRtn=-1;
		if(clsResultWebAPI==null)
			return iRtn;
				
		String response_text="";
		HttpURLConnection httpUrlConnection=null;
		
		LogManager.Debug("WebAPI","WebAPI:requestWebServer2 ,api="+api);
		
		try
		{
			URL url=new URL(api);
			// The scheme is compared in lower case, so "HTTPS" and "https" both take the
			// HttpsURLConnection branch.
			if(url.getProtocol().toLowerCase().equals("https"))
			{
				// 下面的方法针对Https类型的访问
				try
				{
					httpUrlConnection=(HttpsURLConnection)url.openConnection();
				} 
				catch(IOException e)
				{
					clsResultWebAPI.StatusCode=STATUS_CODE_HTTPS_EXCEPTION;
					e.printStackTrace();
				}
			}
			else
			{
				// 下面的方法针对http类型的访问
				httpUrlConnection=(HttpURLConnection)url.openConnection();
			}
    		// getResponseCode sends the request and waits for the status line; the body is read
    		// later, only after a 200.
    		int connectionResponseCode=httpUrlConnection.getResponseCode();
    		// Starts at HTTP_OK and is overwritten below for any non-200 code; for example, a 503
    		// leaves StatusCode at -1503 and iRtn at -1.
    		clsResultWebAPI.StatusCode=STATUS_CODE_HTTP_OK;
    		if(connectionResponseCode==HttpURLConnection.HTTP_OK)
    		{
    			iRtn=0;
    		}
    		else
    		{
    			iRtn=-1;
    			if(connectionResponseCode==HttpURLConnection.HTTP_NOT_FOUND)
    			{
    				clsResultWebAPI.StatusCode=STATUS_CODE_HTTP_404;
    			}
    			else if(connectionResponseCode==HttpURLConnection.HTTP_CLIENT_TIMEOUT)
    			{
    				clsResultWebAPI.StatusCode=STATUS_CODE_HTTP_408;
    			}
    			else if(connectionResponseCode==HttpURLConnection.HTTP_INTERNAL_ERROR)
    			{
    				clsResultWebAPI.StatusCode=STATUS_CODE_HTTP_500;
    			}
    			else if(connectionResponseCode==HttpURLConnection.HTTP_UNAVAILABLE)
    			{
    				clsResultWebAPI.StatusCode=STATUS_CODE_HTTP_503;
    			}
    			else
    			{
        			clsResultWebAPI.StatusCode=STATUS_CODE_HTTP_OTHER;
    			}
    		}
		}
		catch(UnknownHostException e)
		{
			iRtn=-1;
			// 无法解析的主机
			clsResultWebAPI.StatusCode=STATUS_CODE_HTTP_UNKNOW_HOST;
			e.printStackTrace();
		}
		catch(Exception e)
		{
			// 未知错误
			iRtn=-1;
			clsResultWebAPI.StatusCode=STATUS_CODE_HTTP_EXCEPTION;
			e.printStackTrace();			
		}
		
		// http status code is STATUS_CODE_HTTP_OK
		if(iRtn==0)
		{
	    	// 接收返回的内容
			try
			{
				// This step runs only after a 200, so a failure here is a read error (-1005), not
				// an HTTP status error.
				InputStream is=httpUrlConnection.getInputStream();
				InputStreamReader isr=new InputStreamReader(is);
				BufferedReader bufferdReader=new BufferedReader(isr);
				StringBuffer stringBuffer=new StringBuffer();
				String readLine;			
				// readLine drops line terminators and the lines are joined with nothing between
				// them, so a body of "a\nb" becomes "ab".
				while((readLine=bufferdReader.readLine())!=null) 
				{				
					stringBuffer.append(readLine);			
				}
				
				bufferdReader.close();
				isr.close();
				is.close();				
				httpUrlConnection.disconnect();
				
				if(stringBuffer!=null)
		        	response_text=stringBuffer.toString();
				
				clsResultWebAPI.StatusCode=STATUS_CODE_HTTP_OK;
				iRtn=0;
			} 
			catch (Exception e) 
			{		
				iRtn=-1;
				clsResultWebAPI.StatusCode=STATUS_CODE_READ_API_RESULT_ERROR;
				e.printStackTrace();	
			}
	        
	        // Result is written only after a 200 reply; on every other path it keeps whatever the
	        // caller left in it.
	        clsResultWebAPI.Result=response_text;		
		}
	
		return iRtn;
	}
    
	
	/**
	 * 封装http请求，使用http(or https) get方式调用网页并返回
	 * @param api url
	 * @return response_text result content 
	 */
	public String requestWebServer(String api)
	{		
		// Returns the body as one string with line breaks removed, or "" if the URL is malformed
		// or a read fails.
		String response_text="";
		
		HttpURLConnection httpUrlConnection=null;
		
		LogManager.Debug("WebAPI","WebAPI:requestWebServer ,api="+api);
		
		try
		{
			URL url=new URL(api);

			// Case-insensitive scheme check, as in requestWebServer2; both branches end with the
			// same HttpURLConnection handling.
			if(url.getProtocol().toLowerCase().equals("https"))
			{
				// 下面的方法针对Https类型的访问
				try
				{
					httpUrlConnection=(HttpsURLConnection)url.openConnection();
				} 
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// 下面的方法针对http类型的访问
				httpUrlConnection=(HttpURLConnection)url.openConnection();
			}
    		// The status code is read but not checked, so the body is read below whatever the
    		// server answered.
    		httpUrlConnection.getResponseCode();
		} 
		catch (MalformedURLException e) 
		{
			// 无效的URL
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			// 未知错误
			e.printStackTrace();			
		}
		
    	// 接收返回的内容
		try 
		{
			// This read runs even when the block above caught an exception.
			InputStream is=httpUrlConnection.getInputStream();
			InputStreamReader isr=new InputStreamReader(is);
			BufferedReader bufferdReader=new BufferedReader(isr);
			StringBuffer stringBuffer=new StringBuffer();
			String readLine;			
			// As in requestWebServer2, lines are joined with no separator.
			while((readLine=bufferdReader.readLine())!=null) 
			{				
				stringBuffer.append(readLine);			
			}
			
			bufferdReader.close();
			isr.close();
			is.close();				
			httpUrlConnection.disconnect();
			
			if(stringBuffer!=null)
	        	response_text=stringBuffer.toString();
	        
		} 
		catch (ProtocolException e1) 
		{
			// 协议错误
			e1.printStackTrace();		
		} 
		catch (IOException e) 
		{		
			// 未知错误
			e.printStackTrace();	
		}	
		
		return response_text;
	}
	
	/**
	 * POST word to requestUrl and return the response text
	 * @param requestUrl
	 * @param word
	 * @return response text, or "" on error
	 */
	private String postContent(String requestUrl,String word)
	{
		// POSTs word as a UTF-8 body with 30-second connect and read timeouts and returns the
		// reply. Any IOException gives "", so a caller cannot tell a failure from a reply with an
		// empty body.
		try 
		{
			URL url=new URL(requestUrl);
			 
			HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();  
			 
			httpURLConnection.setDoOutput(true);									//设置是否向httpUrlConnection输出，POST 请求参数要放在http正文内，因此需要设为true,默认是false
			httpURLConnection.setDoInput(true);										//设置是否从httpUrlConnection读入，默认是true  
			httpURLConnection.setRequestProperty("content-type","text/html");
			httpURLConnection.setRequestMethod("POST");								//POST方法
			   
			httpURLConnection.setConnectTimeout(30000);								//设置连接超时时间
			httpURLConnection.setReadTimeout(30000);								//设置读取超时时间
			// The connection is opened before getOutputStream, and the body is written and flushed
			// before getInputStream, which waits for the server's reply.
			httpURLConnection.connect();  
			   
			// The writer encodes as UTF-8 even though the content-type header names no charset.
			BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(httpURLConnection.getOutputStream(),"utf-8"));
			bw.write(word);  
			bw.flush();  
			  
			//获取返回值
			StringBuffer stringBuffer=new StringBuffer();
			BufferedReader buffreader=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(),"utf-8"));
			  
			String strCurrentLine;  
			while((strCurrentLine=buffreader.readLine())!=null)
			{  
				// Unlike the GET readers, each line keeps a trailing newline, so a one-line reply
				// "ok" comes back as "ok\n" and any non-empty body gives a non-empty result.
				stringBuffer.append(strCurrentLine).append("\n");  
			}  
			   
			String validate=stringBuffer.toString();   
			 
			httpURLConnection.disconnect(); 
			
			return validate;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		// Reached only after an IOException.
		return "";
	}
	
	/**
	 * read stream to string
	 * @param inStream
	 * @param encoding
	 * @return
	 * @throws Exception
	 */
	private String getTextContent(InputStream inStream,String encoding) throws Exception
	{
		// Reads the whole stream into memory before decoding, so a multi-byte character split
		// across read chunks still decodes correctly.
		byte [] data=readStream(inStream);
		return new String(data,encoding);	
	}
	
	/**
	 * read stream to byte array
	 * @param inStream
	 * @return
	 * @throws Exception
	 */
	private byte[] readStream(InputStream inStream) throws Exception
	{
    	// Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
    	ByteArrayOutputStream outstream=new ByteArrayOutputStream();
    	byte[] buffer=new byte[1024]; 		
    	int len=-1;
    	
    	// read may return fewer bytes than the buffer holds, so only len bytes of each chunk are
    	// written.
    	while((len=inStream.read(buffer))!=-1)
    	{
		   outstream.write(buffer,0,len);
    	}
    	
    	outstream.close();
    	// Closes the caller's stream as well, so the caller must not use it after this call.
    	inStream.close();
    	
    	return outstream.toByteArray();
	}
	
	/**
	 * 获取手机型号
	 * @return
	 */
	private String getPhoneType()
	{
		// Null Build fields become "", so a missing value never adds the text "null" to the phone
		// type or its signature.
		String sBrand = Build.BRAND==null ? "" : Build.BRAND;
		String sModel = Build.MODEL==null ? "" : Build.MODEL;
		// Brand and model are joined with no separator.
		String sPhoneType=sBrand+sModel;
				
		return sPhoneType;	
	}
	
	/**
	 * Result categories for an API call. getErrorCodeByStatus produces them from numeric status
	 * codes, and getDescByErrorCode turns them into localized text.
	 */
	public enum API_RESULT
	{
		SUCCESS,
		ID_INVALID,
		PASSWORD_INVALID,
		VERIFY_CODE_INVALID,
		ID_EXIST,
		IP_REGISTER_TOO_MORE,
		API_PARAM_ERROR,
		SIGN_ERROR,
		SYSTEM_ERROR,
		ID_IS_REJECTED,
		IP_ADDR_IS_REJECTED,
		EMAIL_FORMAT_ERROR,
		ORDER_INVALID,
		MONEY_IS_NOT_ENOUGH,
		TCL_ID_VERIFY_FAILED,
		SMS_NOT_RECEIVED,
		MSG_FROM_GAME_ERROR,
		TOKEN_INVALID,
		ORDER_CREATE_FAILED,
		PWD_RESET_TOO_MORE,
		CONTENT_CANNOT_UPDATE,
		IMSI_MONEY_NOT_ENOUGH,
		MSG_360_GET_ERROR,
		TOKEN_NOT_SAME_WITH_DB,
		ORDER_CALL_GAME_URL_EMPTY,
		ORDER_CALL_GAME_URL_ERROR,
		TICKER_ERROR,
		ORDER_128_ERROR,
		ERROR_129,
		SCORE_NOT_ENOUGH,
		SMS_CHARGE_FAILED,
		ORDER_ID_NOT_FOUND,
		ORDER_IS_FAILED,
		ORDER_IS_DONE,
		OEM_FROM_GAME_ERROR,
		ARCHIEVE_DATA_EMPTY,
		ARCHIEVE_PARSE_ERROR,
		ARCHIEVE_USER_NOT_HAVE,
		VERIFY_CODE_NOT_EXIST_OR_ERROR,
		ID_NOT_VERIFY,
		ID_IS_VERIFIED,
		OLD_PWD_NOT_SAME_WITH_DB,
		URL_LENGTH_ZERO,
		HTTPS_EXCEPTION,
		READ_API_RESULT_ERROR,
		HTTP_404,
		HTTP_408,
		HTTP_500,
		HTTP_503,
		HTTP_OTHER,
		HTTP_EXCEPTION,
		HTTP_UNKNOW_HOST,
		CALL_API_ERROR,
		PARSE_RESULT_EXCEPTION,
		UNKNOW,
	}
	
	/**
	 * Local failure codes are negative so they cannot collide with server codes, which start at
	 * 100. The HTTP ones are -1000 minus the HTTP status, for example 404 gives -1404.
	 */
	public static final int STATUS_CODE_CALL_API_ERROR=-1000;
	public static final int STATUS_CODE_URL_LENGTH_ZERO=-1001;
	public static final int STATUS_CODE_HTTPS_EXCEPTION=-1002;
	public static final int STATUS_CODE_READ_API_RESULT_ERROR=-1005;
	public static final int STATUS_CODE_PARSE_RESULT_EXCEPTION=-1200;
	public static final int STATUS_CODE_HTTP_404=-1404;
	public static final int STATUS_CODE_HTTP_408=-1408;
	public static final int STATUS_CODE_HTTP_500=-1500;
	public static final int STATUS_CODE_HTTP_503=-1503;
	public static final int STATUS_CODE_HTTP_OTHER=-1599;
	public static final int STATUS_CODE_HTTP_EXCEPTION=-1600;
	public static final int STATUS_CODE_HTTP_UNKNOW_HOST=-1700;
	/**
	 * requestWebServer2 stores this value after a successful read; getErrorCodeByStatus has no
	 * case for it.
	 */
	public static final int STATUS_CODE_HTTP_OK=0;
	
	/**
	 * The server's success code, distinct from the local STATUS_CODE_HTTP_OK of 0.
	 */
	public static final int STATUS_CODE_SUCCESS=100;
	
	
	/**
	 * Maps server and local status codes to API_RESULT. Server codes from 101 up have no constants,
	 * so their cases are number literals. Any unlisted value, including 0, gives UNKNOW.
	 */
	public static API_RESULT getErrorCodeByStatus(int iStatus)
	{
		API_RESULT result=API_RESULT.UNKNOW;
		// Each case only assigns result and breaks, so the value kept is the one from the single
		// matching case.
		switch(iStatus)
		{
		case STATUS_CODE_SUCCESS:
			result=API_RESULT.SUCCESS;
			break;
		case 101:
			result=API_RESULT.ID_INVALID;
			break;
		case 102:
			result=API_RESULT.PASSWORD_INVALID;
			break;
		case 103:
			result=API_RESULT.VERIFY_CODE_INVALID;
			break;
		case 104:
			result=API_RESULT.ID_EXIST;
			break;
		case 105:
			result=API_RESULT.IP_REGISTER_TOO_MORE;
			break;
		case 106:
			result=API_RESULT.API_PARAM_ERROR;
			break;
		case 107:
			result=API_RESULT.SIGN_ERROR;
			break;
		case 108:
			result=API_RESULT.SYSTEM_ERROR;
			break;
		case 109:
			result=API_RESULT.ID_IS_REJECTED;
			break;
		case 110:
			result=API_RESULT.IP_ADDR_IS_REJECTED;
			break;
		case 111:
			result=API_RESULT.EMAIL_FORMAT_ERROR;
			break;
		case 112:
			result=API_RESULT.ORDER_INVALID;
			break;
		case 113:
			result=API_RESULT.MONEY_IS_NOT_ENOUGH;
			break;
		case 114:
			result=API_RESULT.ORDER_IS_DONE;
			break;
		case 115:
			result=API_RESULT.TCL_ID_VERIFY_FAILED;
			break;
		case 116:
			result=API_RESULT.SMS_NOT_RECEIVED;
			break;
		case 117:
			result=API_RESULT.MSG_FROM_GAME_ERROR;
			break;
		case 118:
			result=API_RESULT.TOKEN_INVALID;
			break;
		case 119:
			result=API_RESULT.ORDER_CREATE_FAILED;
			break;
		case 120:
			result=API_RESULT.PWD_RESET_TOO_MORE;
			break;
		case 121:
			result=API_RESULT.CONTENT_CANNOT_UPDATE;
			break;
		case 122:
			result=API_RESULT.IMSI_MONEY_NOT_ENOUGH;
			break;
		case 123:
			result=API_RESULT.MSG_360_GET_ERROR;
			break;
		case 124:
			result=API_RESULT.TOKEN_NOT_SAME_WITH_DB;
			break;
		case 125:
			result=API_RESULT.ORDER_CALL_GAME_URL_EMPTY;
			break;
		case 126:
			result=API_RESULT.ORDER_CALL_GAME_URL_ERROR;
			break;
		case 127:
			result=API_RESULT.TICKER_ERROR;
			break;
		case 128:
			result=API_RESULT.ORDER_128_ERROR;
			break;
		case 129:
			result=API_RESULT.ERROR_129;
			break;
		case 130:
			result=API_RESULT.SCORE_NOT_ENOUGH;
			break;
		case 131:
			result=API_RESULT.SMS_CHARGE_FAILED;
			break;
		case 132:
			result=API_RESULT.ORDER_ID_NOT_FOUND;
			break;
		case 133:
			result=API_RESULT.ORDER_IS_FAILED;
			break;
		case 134:
			result=API_RESULT.ORDER_IS_DONE;
			break;
		case 135:
			result=API_RESULT.OEM_FROM_GAME_ERROR;
			break;
		case 136:
			result=API_RESULT.ARCHIEVE_DATA_EMPTY;
			break;
		case 137:
			result=API_RESULT.ARCHIEVE_PARSE_ERROR;
			break;
		case 138:
			result=API_RESULT.ARCHIEVE_USER_NOT_HAVE;
			break;
		case 139:
			result=API_RESULT.VERIFY_CODE_NOT_EXIST_OR_ERROR;
			break;
		case 140:
			result=API_RESULT.ID_NOT_VERIFY;
			break;
		case 141:
			result=API_RESULT.ID_IS_VERIFIED;
			break;
		case 142:
			result=API_RESULT.OLD_PWD_NOT_SAME_WITH_DB;
			break;
		case STATUS_CODE_URL_LENGTH_ZERO:
			result=API_RESULT.URL_LENGTH_ZERO;
			break;
		case STATUS_CODE_HTTPS_EXCEPTION:
			result=API_RESULT.HTTPS_EXCEPTION;
			break;
		case STATUS_CODE_READ_API_RESULT_ERROR:
			result=API_RESULT.READ_API_RESULT_ERROR;
			break;
		case STATUS_CODE_HTTP_404:
			result=API_RESULT.HTTP_404;
			break;
		case STATUS_CODE_HTTP_408:
			result=API_RESULT.HTTP_408;
			break;
		case STATUS_CODE_HTTP_500:
			result=API_RESULT.HTTP_500;
			break;
		case STATUS_CODE_HTTP_503:
			result=API_RESULT.HTTP_503;
			break;
		case STATUS_CODE_HTTP_OTHER:
			result=API_RESULT.HTTP_OTHER;
			break;
		case STATUS_CODE_HTTP_EXCEPTION:
			result=API_RESULT.HTTP_EXCEPTION;
			break;
		case STATUS_CODE_HTTP_UNKNOW_HOST:
			result=API_RESULT.HTTP_UNKNOW_HOST;
			break;
		case STATUS_CODE_CALL_API_ERROR:
			result=API_RESULT.CALL_API_ERROR;
			break;
		case STATUS_CODE_PARSE_RESULT_EXCEPTION:
			result=API_RESULT.PARSE_RESULT_EXCEPTION;
			break;
		}

		return result;
	}
	
	/**
	 * Builds "code:message" text for display. For example, getDescByErrorCode(-1404, HTTP_404, c)
	 * gives "-1404:" followed by the web_api_http_404 string. iErrorCode is only printed; the
	 * message is chosen by result alone. The Context c is used for every result except SUCCESS.
	 */
	public static String getDescByErrorCode(int iErrorCode,API_RESULT result,Context c)
	{
		String sDesc="";
		
		// Switching on an enum dereferences result, so a null result throws NullPointerException
		// before any case runs.
		switch(result)
		{
		// Success yields an empty string, so callers can test the length to decide whether there
		// is anything to show.
		case SUCCESS:
			sDesc="";
			break;
		case ID_INVALID:
			// Every non-success case follows the same pattern: the numeric code, a colon, then the
			// resource string for that result.
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_id_invalid);
			break;
		case PASSWORD_INVALID:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_password_invalid);
			break;
		case VERIFY_CODE_INVALID:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_verify_code_invalid);
			break;
		case ID_EXIST:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_id_exist);
			break;
		case IP_REGISTER_TOO_MORE:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_ip_register_too_more);
			break;
		case API_PARAM_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_api_param_error);
			break;
		case SIGN_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_sign_error);
			break;
		case SYSTEM_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_system_error);
			break;
		case ID_IS_REJECTED:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_id_is_rejected);
			break;
		case IP_ADDR_IS_REJECTED:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_ip_addr_is_rejected);
			break;
		case EMAIL_FORMAT_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_email_format_error);
			break;
		case ORDER_INVALID:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_order_invalid);
			break;
		case MONEY_IS_NOT_ENOUGH:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_money_is_not_enough);
			break;
		case TCL_ID_VERIFY_FAILED:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_tcl_id_verify_failed);
			break;
		case SMS_NOT_RECEIVED:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_sms_not_received);
			break;
		case MSG_FROM_GAME_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_msg_from_game_error);
			break;
		case TOKEN_INVALID:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_token_invalid);
			break;
		case ORDER_CREATE_FAILED:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_order_create_failed);
			break;
		case PWD_RESET_TOO_MORE:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_pwd_reset_too_more);
			break;
		case CONTENT_CANNOT_UPDATE:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_content_cannot_update);
			break;
		case IMSI_MONEY_NOT_ENOUGH:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_imsi_money_not_enough);
			break;
		case MSG_360_GET_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_msg_360_get_error);
			break;
		case TOKEN_NOT_SAME_WITH_DB:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_token_not_same_with_db);
			break;
		case ORDER_CALL_GAME_URL_EMPTY:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_order_call_game_url_empty);
			break;
		case ORDER_CALL_GAME_URL_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_order_call_game_url_error);
			break;
		case TICKER_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_ticker_error);
			break;
		case ORDER_128_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_order_128_error);
			break;
		case ERROR_129:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_error_129);
			break;
		case SCORE_NOT_ENOUGH:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_score_not_enough);
			break;
		case SMS_CHARGE_FAILED:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_sms_charge_failed);
			break;
		case ORDER_ID_NOT_FOUND:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_order_id_not_found);
			break;
		case ORDER_IS_FAILED:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_order_is_failed);
			break;
		case ORDER_IS_DONE:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_order_is_done);
			break;
		case OEM_FROM_GAME_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_oem_from_game_error);
			break;
		case ARCHIEVE_DATA_EMPTY:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_archieve_data_empty);
			break;
		case ARCHIEVE_PARSE_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_archieve_parse_error);
			break;
		case ARCHIEVE_USER_NOT_HAVE:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.archieve_user_not_have);
			break;
		case VERIFY_CODE_NOT_EXIST_OR_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_verify_code_not_exist_or_error);
			break;
		case ID_NOT_VERIFY:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_id_not_verify);
			break;
		case ID_IS_VERIFIED:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_id_is_verified);
			break;
		case OLD_PWD_NOT_SAME_WITH_DB:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_old_pwd_not_same_with_db);
			break;
		case URL_LENGTH_ZERO:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_url_length_zero);
			break;
		case HTTPS_EXCEPTION:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_https_error);
			break;
		case READ_API_RESULT_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_read_api_result_error);
			break;
		case HTTP_404:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_http_404);
			break;
		case HTTP_408:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_http_408);
			break;
		case HTTP_500:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_http_500);
			break;
		case HTTP_503:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_http_503);
			break;
		case HTTP_OTHER:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_http_other);
			break;
		case HTTP_EXCEPTION:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_http_exception);
			break;
		case HTTP_UNKNOW_HOST:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_http_unknow_host);
			break;
		case CALL_API_ERROR:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_call_error);
			break;
		case PARSE_RESULT_EXCEPTION:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_parse_result_exception);
			break;
		case UNKNOW:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_unknow);
			break;
		default:
			sDesc=Integer.toString(iErrorCode)+":"+c.getString(R.string.web_api_result_other);
			break;
		}
		
		return sDesc;
	}
	
	
	/**************************************************************
	 *  new API - start
	 **************************************************************/
	
	public static final class LOG_TYPE
	{
		/**
		 * Log-type names accepted by log2Web; it compares them case-insensitively. Any other value
		 * is logged as an error and sends nothing.
		 */
		public static final String PHONE_Init="PHONE_Init";
		public static final String PHONE_Login="PHONE_Login";
		public static final String PHONE_BoundService="PHONE_BoundService";
		public static final String ACM_ClickCreateNew="ACM_ClickCreateNew";
		public static final String ACM_ClickVerifyNew="ACM_ClickVerifyNew";
		
		private LOG_TYPE(){}
	}
	
	/**
	 * One queued POST: the full signed URL and the JSON body to resend. Having no equals override
	 * means the queue matches items by object identity, except for the text comparison in
	 * add2LogArray.
	 */
	class LogItem
	{
		private String API_Url="";
		private String JsonData="";
		
		LogItem(String sURL,String sJson)
		{
			API_Url=sURL;
			JsonData=sJson;
		}
		
		public String getAPIUrl()
		{
			return API_Url;
		}
		
		public String getJsonContent()
		{
			return JsonData;
		}
	}
	
	/**
	 * Builds {"dyid":..., "loglist":[{"logtype":..., "param":{...}}]} with one event and sends it
	 * off the calling thread. The param keys depend on the log type, and iStatusCode is used only
	 * for PHONE_Login and PHONE_BoundService.
	 */
	public void log2Web(Context c,String sLogType,int iStatusCode)
	{
		try 
		{
			JSONObject json=new JSONObject();
			JSONArray jsonList=new JSONArray();
			JSONObject jsonItem=new JSONObject();
			JSONObject jsonParam=new JSONObject();
			
			// dyid is read from GlobalVar each time a log is built, so its value at call time is
			// the one sent.
			json.put("dyid", GlobalVar.DYID);

			jsonItem.put("logtype", sLogType);
			jsonParam.put("deviceid", Tool.getDeviceID(c));
			// The once-only flag is set after the params are filled but before the send, so a send
			// that later fails still blocks repeat calls of that type; the failed post is left to
			// the retry queue.
			if(sLogType.equalsIgnoreCase(LOG_TYPE.PHONE_Init))
			{
				if(_bPHONE_Init==true)
				{
					LogManager.Debug(getClass(),"_bPHONE_Init == true --> return");
					return;
				}
				jsonParam.put("inituuid", Tool.getInitGUID());
				_bPHONE_Init=true;
			}
			else if(sLogType.equalsIgnoreCase(LOG_TYPE.PHONE_Login))
			{			
				if(_bPHONE_Login==true)
				{
					LogManager.Debug(getClass(),"_bPHONE_Login == true --> return");
					return;
				}
				jsonParam.put("inituuid", Tool.getInitGUID());
				jsonParam.put("errno", iStatusCode);
				_bPHONE_Login=true;
			}
			else if(sLogType.equalsIgnoreCase(LOG_TYPE.PHONE_BoundService))
			{			
				if(_bPHONE_BoundService==true)
				{
					LogManager.Debug(getClass(),"_bPHONE_BoundService == true --> return");
					return;
				}
				jsonParam.put("inituuid", Tool.getInitGUID());
				jsonParam.put("errno", iStatusCode);
				_bPHONE_BoundService=true;
			}
			else if(sLogType.equalsIgnoreCase(LOG_TYPE.ACM_ClickCreateNew))
			{
				// The two click types differ only in the argument passed to getRegGUID, and
				// neither has a once-only flag.
				jsonParam.put("actuuid", Tool.getRegGUID(true));
			}
			else if(sLogType.equalsIgnoreCase(LOG_TYPE.ACM_ClickVerifyNew))
			{
				jsonParam.put("actuuid", Tool.getRegGUID(false));
			}
			else
			{
				// An unknown type returns before any JSON is sent or any flag is set.
				LogManager.ErrorLog("WebAPI","log2Web , LogType out of range:"+sLogType);
				return;
			}
			
			jsonItem.put("param", jsonParam);
			jsonList.put(jsonItem);
			
			json.put("loglist",jsonList);
			// The JSON string is built once and reused unchanged, so the signature and any later
			// retry cover the same bytes.
			final String sJson=json.toString();
			LogManager.Debug(getClass(),"logCenter ,json content="+sJson);

			// A JSONException from any put above skips this call and is only printed.
			doLog2WebThread(sJson,sLogType);
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * POSTs the JSON on a new thread and hands it to the retry queue when the reply is empty.
	 */
	private void doLog2WebThread(final String sJson,final String sLogType)
	{
		new Thread()
    	{
    		public void run()
    		{
    			// The signature covers the exact JSON body plus the shared key. The body must not
    			// change after this point, or the server-side check would not match.
    			String sSign=Tool.md5(sJson+Config.MD5_SIGN_KEY);
    			// The sign is appended to the URL without encoding; the full URL is what gets
    			// queued, so a retry reuses this signature.
    			String api=Config.ROOT_NEW_API_URL+Config.URL_LOG_CENTER+"sign="+sSign;
    			LogManager.Debug(getClass(), "WebAPI:doLog2WebThread,api= "+api);
    			
    			try 
    			{
    				// postContent returns "" rather than throwing on IOException, so a network
    				// failure reaches the empty-reply check below.
    				String sResultJson=postContent(api,sJson);
    				
    				LogManager.Debug(getClass(), "WebAPI:doLog2WebThread, "+sLogType+",result2= "+sResultJson);
    				// check result
    				if(Tool.isStringEmpty(sResultJson))
    				{
    					// Only an empty reply is queued; a non-empty reply is never parsed and
    					// counts as delivered whatever it contains.
    					LogManager.ErrorLog(getClass(),"logCheck failed, add to queue ...");
    					// 失败了，则添加到表中
    					queueLog(api,sJson);
    				}
    				
    			}
    			catch(Exception e) 
        		{
    				e.printStackTrace();
        		}
    			
    		}
    	}.start();
	}
	
	/**
	 * Runs on the timer thread and makes one blocking POST per call. The item is removed only on a
	 * non-empty reply, so a failing head item is retried every tick and the items behind it wait.
	 */
	private void retryLog2Web(LogItem clsLogItem)
	{
		if(clsLogItem!=null)
		{
			final String sJson=clsLogItem.getJsonContent();
			final String api=clsLogItem.getAPIUrl();
			
			LogManager.Debug(getClass(), "WebAPI:doLog2WebThread(2),api= "+api);
			
			try 
			{
				String sResultJson=postContent(api,sJson);
				LogManager.Debug(getClass(), "WebAPI:doLog2WebThread(2), result3= "+sResultJson);
					
				// Removal goes through the synchronized removeLogItem because this method runs
				// outside the queue lock.
				if(sResultJson.length()>0)
					// 成功则将其从数组中删除
					removeLogItem(clsLogItem);
				
			}
			catch(Exception e) 
	    	{
				e.printStackTrace();							
	    	}
		}
	}
	
	/**
	 * Synchronized on this instance, like the lock inside the timer task, so adding an item and
	 * checking for a running timer happen as one step.
	 */
	synchronized private void queueLog(final String api,final String sJson)
	{
		// 将日志以及请求的URL保存
		add2LogArray(api,sJson);
		
		// Only one timer exists at a time; later calls just add to the queue that the running
		// timer drains.
		if(_logTimer==null)
		{
			// 启动检测定时器
			_logTimer=new Timer("LogTimer",true);
			// A daemon timer, so it does not keep the process alive. The first run is after 5000
			// ms, then every 5000 ms, and each run handles at most one item.
			_logTimer.schedule(new TimerTask()
			{
				public void run()
				{
					LogItem clsLogItem;
					synchronized (WebAPI.this)
					{
						// getFirstLogItem returns the head without removing it; only a successful
						// retry removes it.
						clsLogItem=getFirstLogItem();
						if(clsLogItem==null)
						{
							// An empty queue stops the timer and clears the field, so the next
							// queueLog call starts a new timer. queueLog holds the same lock, so
							// a log it queues is either seen here or starts a new timer.
							_logTimer.purge();
							_logTimer.cancel();
							_logTimer=null;
						}
					}
					// The POST runs after the lock is released, so queueLog and other threads are
					// not blocked during network waits.
					if(clsLogItem!=null)
					{
						// 继续执行
						retryLog2Web(clsLogItem);
					}
				}
			}, 5000, 5000);
		}
	}
	
	
	/**
	 * Adds a log to the end of the queue unless the URL or JSON is empty or an item with the same
	 * text is already queued. Since the URL carries the sign, the same JSON sent twice is stored
	 * once.
	 */
	synchronized private void add2LogArray(String sURL,String sJson)
	{
		if(Tool.isStringEmpty(sURL)==true)
			return;
		if(Tool.isStringEmpty(sJson)==true)
			return;
		
        // Linear scan that skips null entries and compares case-insensitively; the first match
        // logs and returns without adding.
        for(int i=0;i<_alLog.size();i++)
        {
        	LogItem clsOne=_alLog.get(i);
            if(clsOne==null)
            	continue;

        	// The URL is compared first, so the longer JSON is compared only when the URLs match.
        	if(sURL.equalsIgnoreCase(clsOne.getAPIUrl())==false)
        		continue;
        	
        	if(sJson.equalsIgnoreCase(clsOne.getJsonContent())==false)
        		continue;
        	
        	LogManager.ErrorLog(getClass(), "add2LogArray, the same");
        	return;
        }

        LogItem clsLogItem=new LogItem(sURL,sJson);
		_alLog.add(clsLogItem);
	}
	
	/**
	 * A null item or one already gone is ignored, so removing the same item twice is harmless.
	 */
	synchronized private void removeLogItem(LogItem clsLogItem)
	{
		if(clsLogItem==null)
			return;
		// contains and remove use equals, which for LogItem is identity, so only this exact object
		// is removed, not a text copy.
		if(_alLog.contains(clsLogItem)==true)
			_alLog.remove(clsLogItem);
	}
	
	/**
	 * Peeks at the oldest item, or returns null when the queue is empty; the timer uses null as
	 * its signal to stop.
	 */
	synchronized private LogItem getFirstLogItem()
	{
		LogItem clsLogItem=null;
		if(_alLog.size()<=0)
			return clsLogItem;
		
		// Index 0 is the earliest item added, since add2LogArray only appends.
		clsLogItem=_alLog.get(0);
		return clsLogItem;
	}
	
	
	
	/**************************************************************
	 *  new API - end
	 **************************************************************/
	
}
