/*
 * Logs a user in against a web API and reports the result through an Android Handler. LoginUser
 * hashes and signs the credentials, builds the sign-in URL and starts an HttpThread, which fetches
 * it, parses the JSON reply and posts an integer status as the message what. The singleton and its
 * thread share the login state, the last credentials and the open connection, which CancelLogin
 * and isRunning read. Call setHandler before LoginUser, since each thread keeps the handler it was
 * created with.
 */
package com.belbevo.Framework;

import android.content.Context;
import android.os.Handler;

import com.belbevo.Stage.Login;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPLogin {
	/*
	  LoginUser() 对密码做MD5、计算签名，并启动线程请求登陆接口。
	  线程结束后通过Handler发送状态码：
	  成功时保存ID/密码；ID或密码无效时清除已保存的ID/密码。 */
      
	public static String NAME_ID = "ID";
	public static String NAME_PWD = "PASSWORD";
	
	/**
	 * Built once; the first Context passed to getInstance is kept and later arguments are ignored.
	 */
	private static HTTPLogin _instance = null;
	
	int LOGIN_GUEST = 1;//预留
	int LOGIN_NORMAL_USER = 2;
	int LOGIN_IDLE = 0;
	/**
	 * Set by LoginUser when a request starts, and reset to idle by the thread when it reports.
	 */
	int m_iLoginStatus = LOGIN_IDLE;
	
	HttpThread m_clsHttpThread = null;
	
	private Handler _handlerLogin = null;
	private Context context = null;
	/**
	 * Last LoginUser credentials; the thread copies them into GlobalVar on success.
	 */
	private String _sUserID = "";
	private String _sPWD = "";
	
	private HTTPLogin(Context c) {
		this.context = c;
	}
	
	public static HTTPLogin getInstance(Context c) {
		if (_instance != null) {
			return _instance;
		} else {
			synchronized (HTTPLogin.class) {
				if (_instance == null) {
					_instance = new HTTPLogin(c);
				}
			}
			return _instance;
		}
	}
	
	public void setHandler(Handler handlerLogin) {
		this._handlerLogin = handlerLogin;
	}
	
    /**
     * Returns 0 once the thread starts, -4 for null input, -3 for empty input, -1 if a running
     * login can't be cancelled and -2 if starting throws; the server's answer comes later through
     * the handler.
     */
    public int LoginUser(String sUserID, String sPassword) {
		int iRtn = 0;
		
		if ((sUserID == null) || (sPassword == null)) {
			iRtn = -4;
		} else if ((sUserID.length() <= 0) || (sPassword.length() <= 0)) {
			iRtn = -3;
		} else {
			
			if (m_iLoginStatus == LOGIN_NORMAL_USER) {
				/*If login running, cancel it first*/
				int iCancelLogin = CancelLogin();
				// CancelLogin is non-zero when no thread exists, its connection isn't open or the
				// state is idle; in each case no new request is made.
				if (iCancelLogin != 0) {
					iRtn = -1;
					return iRtn;
				}
			}
			
			_sUserID = sUserID;
			_sPWD = sPassword;
			// The sign is the MD5 of the ID, the hashed password and Config.MD5_SIGN_KEY joined
			// without separators; only the hash of the password goes into the URL.
			String sMd5Password = Tool.md5(sPassword);
			String sSign = Tool.md5(sUserID + sMd5Password + Config.MD5_SIGN_KEY);
			
			String sURL = Config.ROOT_NEW_API_URL + Config.URL_ACCOUNT_SIGN_IN;
			sURL += "username="+ Tool.encodeValue(sUserID) + "&";
			sURL += "password="+ Tool.encodeValue(sMd5Password) + "&";
			sURL += "sign="+Tool.encodeValue(sSign);
			
			try {
				m_iLoginStatus = LOGIN_NORMAL_USER;
				CallHttpLoginURL(sURL, this._handlerLogin);
			} catch (Exception e) {
				iRtn = -2;
				LogManager.Debug(this.getClass(), "LoginUser error");
			}
		}
		
		return iRtn;
	}
    
    private void CallHttpLoginURL(String sURL, Handler handlerLogin) {
		
    	// An earlier request that is still running is disconnected before its reference is
    	// dropped.
    	if(m_clsHttpThread != null && m_clsHttpThread.isAlive()) {
    		m_clsHttpThread.StopLogin();
    	}
		m_clsHttpThread = new HttpThread(sURL,handlerLogin);
		m_clsHttpThread.start();
	}
    
    public int CancelLogin() {
		LogManager.Debug(this.getClass(), "HTTPLogin::CancelLogin");
		int i = 0;
		if(m_clsHttpThread == null) {
			LogManager.Debug(this.getClass(), "HTTPLogin::CancelLogin , m_clsHttpThread == null");
			i = -1;
		} else {
			i = m_clsHttpThread.StopLogin();
		}
		return i;
	}
 
    /**
     * Returns -10 if either stored value is empty, and 1 if Config.AUTO_LOGIN is off (the values
     * are only copied into GlobalVar and no request is made); otherwise it returns LoginUser's
     * code.
     */
    public int TryAutoLogin() {
    	String sID = Tool.GetStringPreferences(context, HTTPLogin.NAME_ID);
		String sPWD = Tool.GetStringPreferences(context, HTTPLogin.NAME_PWD);
    	int iRtn = 0;

		if (sID.length() > 0 && sPWD.length() > 0) {
			if (Config.AUTO_LOGIN == false) {//自动登陆开关
				LogManager.Debug(HTTPLogin.class, "TryAutoLogin,Config.AUTO_LOGIN == false");
				GlobalVar.ID = sID;
				GlobalVar.Password = sPWD;
				iRtn = 1;
			} else {
				LogManager.Debug(getClass(), "Auto Logining...");
				iRtn = LoginUser(sID, sPWD);
			}
		} else {
			iRtn = -10;
		}
		
		return iRtn;
    }
    /**
     * Called on the request thread when the server rejects the ID or password.
     */
    private void ClearIDPassword() {
    	_sUserID = "";
		_sPWD = "";
        
		GlobalVar.ID = "";
		GlobalVar.Password = "";
		

		if(context != null) {
			Tool.SaveIDPasswordPreferences(context);
		} else {
			LogManager.ErrorLog(this.getClass(), "HTTPLogin::ClearIDPassword , context == null");
		}
	}
    
    public boolean isRunning() {
		if(m_iLoginStatus != LOGIN_IDLE) {
			return true;
		} else {
			return false;
		}
	}
    
    
	public class HttpThread extends Thread {
    	
		private Handler m_handlerHttp = null;
		private String m_sURL = "";
		HttpURLConnection _httpUrlConnection = null;
		
		public HttpThread(String sURL,Handler handlerHttp) {
			this.m_sURL = sURL;
			this.m_handlerHttp = handlerHttp;
		}
		
		@Override
		public void run() {
			if (m_sURL.length() <= 0) { 
				SendHttpContent("", WebAPI.STATUS_CODE_URL_LENGTH_ZERO);
			} else {
				LogManager.Debug(this.getClass(), "HttpThread::run");
				String sContent = "";
				int nResponseCode;
				
				try {
					URL url = new URL(m_sURL);
					// The scheme is compared in lower case, so 'HTTPS' also takes the
					// HttpsURLConnection path.
					if (url.getProtocol().toLowerCase().equals("https")) {
						try {
							_httpUrlConnection = (HttpsURLConnection) url.openConnection();
						} catch (IOException e) {
							SendHttpContent("", WebAPI.STATUS_CODE_HTTPS_EXCEPTION);
							e.printStackTrace();
						}
					} else {
						_httpUrlConnection = (HttpURLConnection) url.openConnection();
					}
					
					nResponseCode = _httpUrlConnection.getResponseCode();
					
				} catch (UnknownHostException e) {
					// Listed before the general handler, which would also match it, so a DNS
					// failure gets its own code.
					SendHttpContent("", WebAPI.STATUS_CODE_HTTP_UNKNOW_HOST);
					e.printStackTrace();
					return;
				} catch (Exception e) {
					SendHttpContent("", WebAPI.STATUS_CODE_HTTP_EXCEPTION);
					e.printStackTrace();
					return;
				}
					
				// Only 404, 408, 500 and 503 get their own codes; a 302 or 401 reports
				// STATUS_CODE_HTTP_OTHER.
				if (nResponseCode != HttpURLConnection.HTTP_OK) {
					if (nResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
						SendHttpContent("", WebAPI.STATUS_CODE_HTTP_404);
					} else if (nResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
						SendHttpContent("", WebAPI.STATUS_CODE_HTTP_408);
					} else if (nResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
						SendHttpContent("", WebAPI.STATUS_CODE_HTTP_500);
					} else if (nResponseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
						SendHttpContent("", WebAPI.STATUS_CODE_HTTP_503);
					} else {
						SendHttpContent("", WebAPI.STATUS_CODE_HTTP_OTHER);
					}
				} else {
					try {
						InputStream inputStream = _httpUrlConnection.getInputStream();
				    	InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				    	BufferedReader bufferdReader = new BufferedReader(inputStreamReader);
				    	StringBuffer stringBuffer = new StringBuffer();
				    	
				    	String temp;
				    	// readLine drops line breaks, so the reply is joined into one line.
				    	while( (temp = bufferdReader.readLine()) != null){
				    	stringBuffer.append(temp);
				    	}
				    
				    	bufferdReader.close();
				    	inputStreamReader.close();
				    	inputStream.close();
						
						if (stringBuffer != null) {
							sContent = stringBuffer.toString();
						}
						
					} catch (Exception e) {
						SendHttpContent("", WebAPI.STATUS_CODE_READ_API_RESULT_ERROR);
						e.printStackTrace();
						return;
					}
					
					// CancelLogin may have cleared the field on another thread meanwhile.
					HttpURLConnection clsConnection = _httpUrlConnection;
					if (clsConnection != null) clsConnection.disconnect();
					_httpUrlConnection = null;
					SendHttpContent(sContent, 0);
				}
			}
		}
		
		/**
		 * Returns -1 with no open connection, -2 when idle and 0 after disconnecting.
		 */
		public int StopLogin() {
			LogManager.Debug(this.getClass(), "HTTPLogin::StopLogin");
			int iRtn = 0;
			if (_httpUrlConnection == null) {
				LogManager.Debug(this.getClass(), "HTTPLogin::StopLogin , _httpUrlConnection == null");
				iRtn = -1;
			} else if (m_iLoginStatus == LOGIN_IDLE) {
				LogManager.Debug(this.getClass(), "HTTPLogin::StopLogin , m_iLoginStatus == LOGIN_IDLE");
				iRtn = -2;
			} else {			
				_httpUrlConnection.disconnect();
				_httpUrlConnection = null;				
			}
			return iRtn;
		}
		
		/**
		 * Resets the state first, so isRunning is false by the time the handler runs. If
		 * Tool.isStringEmpty holds for the body, iErrorCode is sent. Otherwise the parsed status
		 * is sent, and then WebAPI.getErrorCodeByStatus decides whether the credentials are saved
		 * or, for an invalid ID or password, cleared.
		 */
		private void SendHttpContent(String sContent, int iErrorCode) {
			LogManager.Debug(this.getClass(), "HttpThread::run , sContent length=" + (sContent == null ? 0 : sContent.length()));
			m_iLoginStatus = LOGIN_IDLE;
			
			if (Tool.isStringEmpty(sContent)) {
				if (m_handlerHttp != null) {
					m_handlerHttp.sendEmptyMessage(iErrorCode);
				}
			} else {
				int iStatusCode = parseLoginJsonResult(sContent);
				if (m_handlerHttp != null) {
					m_handlerHttp.sendEmptyMessage(iStatusCode);
				}

				WebAPI.API_RESULT loginResult = WebAPI.getErrorCodeByStatus(iStatusCode);
				if (loginResult == WebAPI.API_RESULT.SUCCESS) {
					if (context != null) {
						Tool.SaveIDPasswordPreferences(context);
					}
				} else if (loginResult == WebAPI.API_RESULT.ID_INVALID || 
						   loginResult == WebAPI.API_RESULT.PASSWORD_INVALID) {
					ClearIDPassword();
				}
			}
		}
		
		/**
		 * Returns -1 if the reply isn't JSON or lacks an integer status. A status that was read is
		 * still returned if reading dyid or token then fails, leaving GlobalVar partly set.
		 */
		private int parseLoginJsonResult(String sContent) {
			int iRtnCode = -1;

			try {
				JSONObject obj = new JSONObject(sContent);
				try {
					iRtnCode = Integer.parseInt(obj.getString("status"));
					LogManager.Debug(Login.class, "parseLoginJsonResult, iRtnCode=" + iRtnCode);

					/*Login Sucess!!*/
					if (iRtnCode == WebAPI.STATUS_CODE_SUCCESS) {
						GlobalVar.ID = HTTPLogin.this._sUserID;
						GlobalVar.Password = HTTPLogin.this._sPWD;
						GlobalVar.DYID = obj.getString("dyid");
						GlobalVar.Token = obj.getString("token");

						// DYID must parse as a long for the server user ID to be set.
						GlobalVar.UserServerID = String.valueOf(Tool.parseToUserID(Long.parseLong(GlobalVar.DYID)));
					}

				} catch (Exception e) {
				}
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			return iRtnCode;
		}
	}
}
