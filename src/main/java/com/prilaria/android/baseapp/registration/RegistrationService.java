/*
 * Sends registration, token and newsletter signup requests over HTTP and reports each outcome to a
 * delegate. Each public request method sets the request type on the instance (and, for
 * registration, the JSON body) and then calls startRequestWithURL, which runs an AsyncTask. The
 * background step builds a POST or GET from that shared state, executes it on a lazily created
 * client and buffers the reply. The main-thread step parses the reply, records errors in a
 * RegistrationException keyed by field and calls the delegate. The task reads the request type and
 * body when it runs, so they must not change until it has started.
 */
package com.prilaria.android.baseapp.registration;

import android.os.AsyncTask;
import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.BaseApplicationEnvironment;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegistrationService  {
	
	private static final String LOGTAG = "EDH::BaseApplication::RegistrationService";
		
	private String 								mUrl								= null;
	
	private boolean								mAsynchronous						= true;
	
	private RegistrationServiceDelegate 		mDelegate 							= null;
	
	/**
	 * Created on demand by getErrors; holds messages under "emailAddress", "password", "username",
	 * or "registration" for general failures.
	 */
	private RegistrationException				mErrors								= null;
	
	private boolean								mReportErrorOnCancelledRequest		= false;
	
	private boolean								mRequestCancelled					= false;
	
	private String								mPostBody							= null;
	
	private RegistrationModel					mModel								= null;
	
	/**
	 * Chooses POST or GET in the background task and whether the reply gets the newsletter
	 * translation; None builds no request, so the task returns null.
	 */
	private RegistrationRequestTypes			mRegistrationRequestType			= RegistrationRequestTypes.None;
	
	private DefaultHttpClient					mHttpClient							= null;
	
	// <summary>
	// representing a service delegate
	// </summary>
	public interface RegistrationServiceDelegate {
		
		/**
		 * User registration completion event.
		 * @param success
		 * @param response parsed service response, or null if none could be read
		 */
		public void registrationResultsWithStatus(boolean success, JSONObject response);
		
	}
	 
	// <summary>
	// constructor
	// </summary>
	public RegistrationService(RegistrationServiceDelegate delegate, EHPropertiesList configuration) {
		
		// Only the base URL comes from configuration; each request method appends its own path to
		// it per call.
		this.mDelegate = delegate;
		this.mAsynchronous = true;
		this.mErrors = null;
		
		this.mUrl = RegistrationConfig.getRegistrationServiceUrl(configuration);
		this.mPostBody = null;
		this.mModel = null;
    }

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public boolean isAsynchronous() {
		return mAsynchronous;
	}

	public void setAsynchronous(boolean asynchronous) {
		this.mAsynchronous = asynchronous;
	}

	public RegistrationServiceDelegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate(RegistrationServiceDelegate delegate) {
		this.mDelegate = delegate;
	}

	/**
	 * Never returns null, because an empty RegistrationException is created on first use;
	 * resetErrorMessages checks the field directly so that it does not trigger this.
	 */
	public RegistrationException getErrors() {
		if(this.mErrors == null) {
			this.mErrors = new RegistrationException();
		}
		return mErrors;
	}

	public boolean isReportErrorOnCancelledRequest() {
		return mReportErrorOnCancelledRequest;
	}

	public void setReportErrorOnCancelledRequest(
			boolean reportErrorOnCancelledRequest) {
		this.mReportErrorOnCancelledRequest = reportErrorOnCancelledRequest;
	}

	public boolean isRequestCancelled() {
		return mRequestCancelled;
	}

	public void setRequestCancelled(boolean requestCancelled) {
		this.mRequestCancelled = requestCancelled;
	}

	public String getPostBody() {
		return mPostBody;
	}

	public void setPostBody(String postBody) {
		this.mPostBody = postBody;
	}

	public RegistrationModel getModel() {
		return mModel;
	}

	public void setModel(RegistrationModel model) {
		this.mModel = model;
	}
	
	public RegistrationRequestTypes getRegistrationRequestType() {
		return mRegistrationRequestType;
	}

	public void setRegistrationRequestType(
			RegistrationRequestTypes registrationRequestType) {
		this.mRegistrationRequestType = registrationRequestType;
	}

	/**
	 * Get the user's security token.
	 * @throws RegistrationException 
	 */
	public void getToken() throws RegistrationException {
		// The POST carries whatever mPostBody already holds, so on a new service it is sent with
		// no entity.
		final String requestURL = String.format("%s%s", this.getUrl(), RegistrationConfig.GET_TOKEN_URL);
		
		this.mRegistrationRequestType = RegistrationRequestTypes.GetTokenRequest;
		
		this.startRequestWithURL(requestURL);
	}
	
	// <summary>
	// submit a registration model to the registration service
	// </summary>
	// <param name="model">model to send to the register service</param>
	public void registerUserWithModel(RegistrationModel model) throws RegistrationException {
		this.setModel(model);
		// Clearing the errors and body first means a failed serialization shows up as mPostBody
		// staying null, not as the previous request's body.
		this.mErrors = null;
		this.mPostBody = null;
		
		try {
			this.mPostBody = model.getJSON().toString();
		} catch (Exception ex) {
			Log.e(LOGTAG, "Model JSON failed", ex);
		}
		
		// On serialization failure the delegate is called at once, with no HTTP request and no
		// null check, so the delegate must already be set.
		if(this.mPostBody == null) {
			this.updateErrorWithMessage("There's currently a problem with Registration. Please try again later. (serialization error)", "registration");
			this.mDelegate.registrationResultsWithStatus(false, null);
		}
		else {
			final String requestURL = String.format("%s%s", this.getUrl(), RegistrationConfig.REGISTER_URL);
			this.mRegistrationRequestType = RegistrationRequestTypes.RegistrationRequest;
			this.startRequestWithURL(requestURL);
		}
	}
	
	// <summary>
	// signup for newsletter
	// </summary>
	// <param name="emailAddress">email address of the user</param>
	public void signupUserForNewletterWithEmailAddress(String emailAddress) throws RegistrationException {
		this.mPostBody = null;
		
        SbdSettings settings = SbdActivityHelper.getSbdSettings();
		
		// A missing setting yields null, which is reported as a configuration error before the
		// request type is changed.
		String requestURL = settings.environmentSwitchedURLStringForKey("newsletter_submit_link", "newsletter");
		if(requestURL != null) {
			requestURL = requestURL.replaceAll("subscribe", "jsonsubscribe").replaceAll("\\/sourceid", "").replace("%@", "%s");
			requestURL = String.format(requestURL, URLEncoder.encode(emailAddress));
		}
		else {
			throw new RegistrationException("Configuration error.");
		}
		
		this.mRegistrationRequestType = RegistrationRequestTypes.NewletterSignupRequest;
		
		// start service
		this.startRequestWithURL(requestURL);
	}
	
	/**
	 * A missing delegate is recorded under "registration", and the error collection itself is
	 * thrown, so the caller receives the same object that getErrors returns.
	 */
	private void startRequestWithURL(final String requestURL) throws RegistrationException {
		
		if(this.mDelegate == null) {
			this.updateErrorWithMessage("Whoops, looks like you forgot to set the delegate for RegistrationService.", "registration");
			throw this.mErrors;
		}
		
		this.mRequestCancelled = false;
		
		AsyncTask<String, Void, HttpResponse> httpRequest = new AsyncTask<String, Void, HttpResponse>() {
			
			@Override
			protected HttpResponse doInBackground(String... params) {
				
				try {
					HttpRequestBase request = null;
					switch (mRegistrationRequestType) {
					case GetTokenRequest:
					{
                        // Token and registration requests are both POSTs; the JSON body is
                        // attached only when one has been set.
                        HttpPost post = new HttpPost(params[0]);

                        if(mPostBody != null) {
                            Log.v(LOGTAG, String.format("Posting body: %d chars", mPostBody.length()));

                            StringEntity se = new StringEntity(mPostBody);
                            se.setContentType("application/json");
                            post.setEntity(se);
                        }

                        request = post;
						break;
					}
					case RegistrationRequest:
					{
						HttpPost post = new HttpPost(params[0]);
						
						if(mPostBody != null) {
							Log.v(LOGTAG, String.format("Posting body: %d chars", mPostBody.length()));
							
							StringEntity se = new StringEntity(mPostBody);
							se.setContentType("application/json");
							post.setEntity(se);
						}
						
						request = post;
						break;
					}
					case NewletterSignupRequest:
					{
						request = new HttpGet(params[0]);
						break;
					}
					}
					
					if(request != null) {
						Log.v(LOGTAG, String.format("Request URL to: %s", request.getURI()));
						
						// Only the first request builds the client, so its 30-second connection
						// and read timeouts apply to every later request on this instance.
						if(mHttpClient == null) {
							HttpParams httpParameters = new BasicHttpParams();
							// Set the timeout in milliseconds until a connection is established.
					    	int timeoutConnection = 30000;
					    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					    	// Set the default socket timeout (SO_TIMEOUT) 
					    	// in milliseconds which is the timeout for waiting for data.
					    	int timeoutSocket = 30000;
					    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);		
							mHttpClient = new DefaultHttpClient(httpParameters);
						}
				        
					    HttpResponse response = null;
				        // Protocol and I/O failures are logged and leave the response null, so the
				        // task returns null and onPostExecute handles it as a failed request.
				        try {
							response = mHttpClient.execute(request);
						} catch (ClientProtocolException e) {
							Log.e(LOGTAG, "Http failed", e);
						} catch (IOException e) {
							Log.e(LOGTAG, "Http failed", e);
						}
						
						if(response != null) {
							// The body is read here, off the main thread, for onPostExecute.
							response.setEntity(new BufferedHttpEntity(response.getEntity()));
							return response;
						}
					}
				} catch (Exception ex) {
					// Any other failure, such as StringEntity rejecting the body's encoding, also
					// yields null.
					Log.e(LOGTAG, "Registration Service Failed", ex);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(HttpResponse result) {
				
				// With a null result the getEntity call throws, the trace is printed and
				// responseCode stays 0, which sends the flow to the general failure branch.
				String responseString = null;
				int responseCode = 0;
				
				try {
					responseString = EntityUtils.toString(result.getEntity());
					Log.v(LOGTAG, "Response: " + responseString);
					
					responseCode = result.getStatusLine().getStatusCode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				boolean success = true;
				JSONObject resultsDict = null;
				try {
					// Only an HTTP 200 with a readable body is parsed; any other status, including
					// 0 from a missing response, is a general failure with resultsDict left null.
					if (responseCode == HttpStatus.SC_OK && responseString != null) {
						
				        // The newsletter endpoint answers with a wrapped word rather than JSON, so
				        // the reply is rewritten into the same ResponseStatus shape: ("False")
				        // gives 0, while ("True") or any other text gives 1.
				        if (mRegistrationRequestType == RegistrationRequestTypes.NewletterSignupRequest) {
				            if (responseString.equalsIgnoreCase("(\"True\")")) {
				                responseString = "{\"ResponseStatus\":1}";
				            } else if (responseString.equalsIgnoreCase("(\"False\")")) {
				                responseString = "{\"ResponseStatus\":0}";
				            } else {
				                responseString = "{\"ResponseStatus\":1}";
				            }
				        }
				        
						try {
	                        resultsDict = new JSONObject(responseString);
						} catch (Exception ex) {
							Log.e(LOGTAG, "JSON error", ex);
							success = false;
							
							updateErrorWithMessage("There's currently a problem with Registration. Please try again later. (parse error)", "registration");
						}
						
						if(success) {
							// A parsed reply counts as a failure when ResponseStatus is not 1; a
							// missing ResponseStatus or Message throws and ends in the outer catch
							// with the general message.
							if(resultsDict != null && resultsDict.getInt("ResponseStatus") != 1) {
								success = false;
								
								String errorMessage = "";
								// Outside Release builds the server message is added in
								// parentheses to the general text, such as "... Please try again
								// later. (Invalid key)".
								if(BaseApplication.APPLICATION_ENVIRONMENT != BaseApplicationEnvironment.Release){
			                           errorMessage = String.format("(%s)", resultsDict.getString("Message"));
			                    }
								
                                // Defaulting ErrorField to an empty string lets the comparisons
                                // below call getString without throwing; an empty value falls
                                // through to the general "registration" error.
                                if(resultsDict.optString("ErrorField", null) == null) {
                                	resultsDict.put("ErrorField", "");
                                }

                                // A server field is matched, ignoring case, to the app's own error
                                // key, and its message is stored unchanged; an ErrorField equal to
                                // the password key puts Message under "password".
                                if(resultsDict.getString("ErrorField").equalsIgnoreCase(RegistrationConfig.REGISTRATION_EMAIL_ADDRESS_KEY)) {
                                    updateErrorWithMessage(resultsDict.getString("Message"), "emailAddress");
                                } else if(resultsDict.getString("ErrorField").equalsIgnoreCase(RegistrationConfig.REGISTRATION_PASSWORD_KEY)) {
                                    updateErrorWithMessage(resultsDict.getString("Message"), "password");
                                }
                                else if(resultsDict.getString("ErrorField").equalsIgnoreCase(RegistrationConfig.REGISTRATION_USERNAME_KEY)) {
                                    updateErrorWithMessage(resultsDict.getString("Message"), "username");
                                }
                                else {
                                    updateErrorWithMessage(String.format("There's currently a problem with Registration. Please try again later. %s", errorMessage), "registration");
                                }
							}
							else {
								// reset errors
								resetErrorMessages();
							}
						}
					} else {
						success = false;
						
                        updateErrorWithMessage("There's currently a problem with Registration. Please try again later.", "registration");
					}
				} catch (Exception ex) {
					updateErrorWithMessage("There's currently a problem with Registration. Please try again later.", "registration");
					success = false;
					Log.e(LOGTAG, "Failed parsing response", ex);
				}
				
				// tell delegate
				if(mDelegate != null) {
					// The delegate receives the parsed reply even on a server-reported failure, so
					// it can read server fields; the reply is null when the request or the parse
					// failed.
					mDelegate.registrationResultsWithStatus(success, resultsDict);
				}
			}
		};
		// The URL is the task's only parameter and is read back in the background step as
		// params[0].
		httpRequest.execute(requestURL);
	}

	/**
	 * Overwrites any earlier message under the same key, so each key holds only its latest error.
	 */
	private void updateErrorWithMessage(String error, String key) {
		this.getErrors().put(key, error);
	}
	
	/**
	 * Leaves a collection that was never created alone, so a success does not allocate one.
	 */
	private void resetErrorMessages() {
		if(this.mErrors != null) {
			this.getErrors().clear();
		}
	}

}
