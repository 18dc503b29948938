/*
 * Sends a login request and reports its outcome to a delegate. loginUserWithModel turns a
 * LoginModel's email, password and product id into a form-encoded body and marks the request as a
 * login. startRequestWithURL then posts that body on an AsyncTask to the URL taken from
 * LoginConfig, creating one HTTP client with 30-second timeouts on first use. onPostExecute reads
 * the body as an integer: nonzero is success and anything else is failure. Messages collect in a
 * lazily created LoginException, and the background task reads this instance's fields while it
 * runs, so changing them before the delegate is called can alter the request in flight.
 */
package com.prilaria.android.baseapp.login;

import android.os.AsyncTask;
import android.util.Log;

import com.prilaria.android.baseapp.helpers.EHPropertiesList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class LoginService {
	
	private static final String LOGTAG = "EDH::BaseApplication::LoginService";
	
	/**
	 * Status is true only when the server answered 200 with a nonzero integer body; result carries
	 * the parsed integer, or 0 when nothing was parsed.
	 */
	public interface LoginServiceDelegate {
		void loginResultsWithStatus(boolean status, int result);
	}
	
	private LoginServiceDelegate mDelegate;
	
	private String mUrl = null;
	private boolean mAsynchronous = true;
	/**
	 * Null until the first error or getErrors call; loginUserWithModel resets it so each attempt
	 * starts without earlier messages.
	 */
	private LoginException mErrors = null;
	private boolean mReportErrorOnCancelledRequest = false;
	private boolean mRequestCancelled = false;

	private List<NameValuePair> mPostBody = null;
	private LoginModel mModel = null;
	/**
	 * doInBackground switches on this; with the default None no request is built, the task returns
	 * null and the delegate gets a failure.
	 */
	private LoginRequestTypes mLoginRequestType = LoginRequestTypes.None;
	/**
	 * Created on the first request and reused by later requests on the same instance.
	 */
	private DefaultHttpClient mHttpClient = null;

	public LoginService(LoginServiceDelegate delegate, EHPropertiesList props){
		mDelegate = delegate;
		mAsynchronous = true;
        mErrors = null;
		mUrl = LoginConfig.getLoginServiceUrl(props); 
		mPostBody = null;
		mModel = null; 
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * @return the asynchronous
	 */
	public boolean isAsynchronous() {
		return mAsynchronous;
	}

	/**
	 * @param asynchronous the asynchronous to set
	 */
	public void setAsynchronous(boolean asynchronous) {
		this.mAsynchronous = asynchronous;
	}

	/**
	 * @return the delegate
	 */
	public LoginServiceDelegate getDelegate() {
		return mDelegate;
	}

	/**
	 * @param delegate the delegate to set
	 */
	public void setDelegate(LoginServiceDelegate delegate) {
		this.mDelegate = delegate;
	}

	/**
	 * @return the errors
	 */
	public LoginException getErrors() {
		// Created on demand, so callers never get null; resetErrorMessages tests the field first
		// to avoid creating an empty one just to clear it.
		if(mErrors == null){
			mErrors = new LoginException();
		}
		return mErrors;
	}
	
	/**
	 * @return the reportErrorOnCancelledRequest
	 */
	public boolean isReportErrorOnCancelledRequest() {
		return mReportErrorOnCancelledRequest;
	}

	/**
	 * @param reportErrorOnCancelledRequest the reportErrorOnCancelledRequest to set
	 */
	public void setReportErrorOnCancelledRequest(boolean reportErrorOnCancelledRequest) {
		this.mReportErrorOnCancelledRequest = reportErrorOnCancelledRequest;
	}

	/**
	 * @return the requestCancelled
	 */
	public boolean isRequestCancelled() {
		return mRequestCancelled;
	}

	/**
	 * @param requestCancelled the requestCancelled to set
	 */
	public void setRequestCancelled(boolean requestCancelled) {
		this.mRequestCancelled = requestCancelled;
	}

	/**
	 * @return the mPostBody
	 */
	public List<NameValuePair> getPostBody() {
		return mPostBody;
	}

	/**
	 * @param postBody the mPostBody to set
	 */
	public void setPostBody(List<NameValuePair> postBody) {
		this.mPostBody = postBody;
	}

	/**
	 * @return the model
	 */
	public LoginModel getModel() {
		return mModel;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(LoginModel model) {
		this.mModel = model;
	}
	
	/**
	 * @return the loginRequestType
	 */
	public LoginRequestTypes getLoginRequestType() {
		return mLoginRequestType;
	}

	/**
	 * @param loginRequestType the loginRequestType to set
	 */
	public void setLoginRequestType(LoginRequestTypes loginRequestType) {
		this.mLoginRequestType = loginRequestType;
	}
	
	/**
	 * A delegate must be set, or startRequestWithURL throws the LoginException holding the
	 * delegate message. The call returns once the task is queued, and the outcome arrives later
	 * through the delegate.
	 */
	public void loginUserWithModel(LoginModel model) throws LoginException {
		
		setModel(model);
		mErrors = null;
		mPostBody = null;
		
		try {
			// The form fields sent are email, password and productId, in that order.
			mPostBody = new ArrayList<NameValuePair>(2);
			mPostBody.add(new BasicNameValuePair("email", model.getEmailAddress()));
			mPostBody.add(new BasicNameValuePair("password", model.getPassword()));
			mPostBody.add(new BasicNameValuePair("productId", model.getProductId()));
		} catch (Exception ex) {
			Log.e(LOGTAG, "Model JSON failed", ex);
		}

		if (mPostBody == null) {
			this.updateErrorWithMessage("There's currently a problem with Login. Please try again later. (serialization error)", "login");
			mDelegate.loginResultsWithStatus(false, 0);
			return;
		}else {
			String requestURL = this.getUrl(); 
			// Must be set before starting the request, because the background task reads this
			// field to decide which request to build.
			mLoginRequestType = LoginRequestTypes.LoginRequest;
			startRequestWithURL(requestURL);
		}

	}
	
	private void startRequestWithURL(String requestURL) throws LoginException {
	
		if (mDelegate == null) {
			updateErrorWithMessage("Whoops, looks like you forgot to set the delegate for LoginService.", "login");
			// updateErrorWithMessage just created mErrors through getErrors, so the thrown value
			// is not null.
			throw mErrors;
		}
		mRequestCancelled = false;
		
		// Takes the URL as its only parameter; doInBackground runs off the main thread and
		// onPostExecute runs back on it with the buffered response or null.
		AsyncTask<String, Void, HttpResponse> httpRequest = new AsyncTask<String, Void, HttpResponse>() {

			@Override
			protected HttpResponse doInBackground(String... params) {
				try {

					HttpRequestBase request = null;
					
					switch (mLoginRequestType) {
					// Only this case produces a request; every other type leaves request null, so
					// the method falls through to return null.
					case LoginRequest: {
						HttpPost loginPost = new HttpPost(params[0]);
						if (mPostBody != null) {
							Log.v(LOGTAG, "Posting login body");
							loginPost.setEntity(new UrlEncodedFormEntity(mPostBody));
						}
						request = loginPost;
					} break;
					default:
						break;
					}

					if (request != null) {
						Log.v(LOGTAG, String.format("Request URL to: %s", request.getURI()));

						if (mHttpClient == null) {
							// Construct instance of HttpClient
							HttpParams httpParameters = new BasicHttpParams();
							// Both limits are in milliseconds, giving 30 seconds to connect and 30
							// seconds between reads.
							int timeoutConnection = 30000;
							HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
							int timeoutSocket = 30000;
							HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
							mHttpClient = new DefaultHttpClient(httpParameters);
						}
						
						// Execute HTTP request
						HttpResponse response = null;
						try {
							// Protocol and I/O failures are only logged and leave response null,
							// so the task returns null and onPostExecute reports a failure.
							response = mHttpClient.execute(request);
						} catch (ClientProtocolException e) {
							Log.e(LOGTAG, "Http failed", e);
						} catch (IOException e) {
							Log.e(LOGTAG, "Http failed", e);
						}
						if (response != null) {
							// The body is read here, off the main thread, for onPostExecute.
							response.setEntity(new BufferedHttpEntity(response.getEntity()));
							return response;
						}

					}		
				} catch (Exception ex) {
					Log.e(LOGTAG, "Login Service Failed", ex);
				}

				return null;
			}

			
			@Override
			protected void onPostExecute(HttpResponse result) {
				// 0 means no response was read; it never equals 200, so it leads to the failure
				// branch.
				int statusCode = 0;
				boolean resultStatus = true;
				int resultValue = 0;
				
					String responseString = null;
					
					try {
						// A null result from doInBackground makes this line throw; the catch below
						// leaves statusCode at 0, so the request is then reported as a failure
						// with result 0.
						responseString = EntityUtils.toString(result.getEntity());
						Log.v(LOGTAG, "Response: " + responseString);
						statusCode = result.getStatusLine().getStatusCode();

						} catch (Exception ie) {
						ie.printStackTrace();
					}

					try {
				
						if (statusCode == HttpStatus.SC_OK && responseString != null) {
							
							try{
								// parseInt accepts only an optional sign and digits: "42" gives 42
								// and success, "-5" gives -5, which is nonzero and also counts as
								// success, while "42\n" or "{}" throws and becomes a parse-error
								// failure.
								resultValue = Integer.parseInt(responseString);
							}catch (Exception ex) {
									resultStatus = false;
									Log.e(LOGTAG, "JSON error", ex);
									updateErrorWithMessage("There's currently a problem with Login. Please try again later. (parse error)", "login");
							}
							
							if(resultStatus){
								// A body of exactly 0 means the server refused the login;
								// resultValue stays 0 for the delegate.
								if (resultValue == 0) {
									resultStatus = false;
						
									String errorMessage = "";
									
									updateErrorWithMessage(String.format("There's currently a problem with Login. Please try again later. %s", errorMessage), "login");
								} else {
									// login status was successful
									resetErrorMessages();
								}
							}
							
						} else {
							// Covers every non-200 status, including the 0 left when no response
							// arrived.
							resultStatus = false;
							updateErrorWithMessage("There's currently a problem with Login. Please try again later.", "login");
						}
						
					} catch (Exception ex) {
						resultStatus = false;
						updateErrorWithMessage("There's currently a problem with Login. Please try again later.", "login");
						Log.e(LOGTAG, "Failed parsing response", ex);
					}
					
					// Checked again because setDelegate may have cleared the delegate while the
					// request ran.
					if (mDelegate != null) {
						mDelegate.loginResultsWithStatus(resultStatus, resultValue);
					}
				

			};
			
		};
		
		httpRequest.execute(requestURL);
		
	}
	
	private void updateErrorWithMessage(String message, String key){
		// Every message in this class is stored under the key login.
		getErrors().put(key, message);
	}
	
	private void resetErrorMessages(){
		if(mErrors != null){
			getErrors().clear();
		}
	}
}
