/*
 * Sign-in form fragment hosted by SPLaunch. onCreateView wires every button to one click listener,
 * prefills the email and the save-password toggle from preferences, and reads the SET_FOCUS
 * argument that onResume uses. Pressing login validates the fields in canPerformLogin.
 * performLogin then runs an AsyncTask that stores or clears the credentials, calls the auth
 * manager, and maps the result code to opening the app or to an error text. The
 * alreadyAuthProcessing flag blocks another attempt from the button or the keyboard Done action
 * until the task finishes; navigation calls go back to the hosting SPLaunch.
 */
package ru.selrotor.entry.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPHelper;
import ru.selrotor.application.SPSharedPreferences;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.BNUtils;
import ru.selrotor.webbrowser.WebBrowser;
import ru.selrotor.webform.engine.SPWebFormUtils;

/** 
 * Экран авторизации.
 *
 */ 

public class SPAuthorization extends Fragment 
{
	public static final String TAG = SPAuthorization.class.getSimpleName();
	/**
	 * Argument key read in onCreateView; true makes onResume focus the email field and show the
	 * keyboard.
	 */
	public static final String SET_FOCUS="set_focus";
	
	private ButtonsOnClickListener onClickListener;
	private EditText etUserLogin;
	private EditText etPassword;
	private ImageView tbSavePass;
	private View btnReg;
	private TextView btnForgetPass;
	private View btnLogin;
	private TextView btnToSite;
	private TextView tvError;
	private String MSG_WRONG_LOGIN_PASS;
	private String MSG_UNDEF_USER;
	private String MSG_CONNECT_ERROR;
	
	/**
	 * Blocked wait dialog shown while the login task runs; one instance is created per view.
	 */
	private SPWaitDialog dialog;
	private boolean setFocus=false;
	
	/**
	 * Current state of the save-password toggle; it is atomic because the login task reads it on a
	 * background thread.
	 */
	private AtomicBoolean refIsChecked=new AtomicBoolean(true);
	
	private long timing=0L;
	
	/**
	 * Timer handle returned by startTimer in onResume and passed back to endTimer in onPause.
	 */
	Map<String,String>timeMap;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Loaded once per attach; onPostExecute shows these texts for result codes 2 to 4.
		MSG_WRONG_LOGIN_PASS					= getResources().getString(R.string.wrong_login_and_pass);
		MSG_UNDEF_USER							= getResources().getString(R.string.user_not_registered);
		MSG_CONNECT_ERROR						= getResources().getString(R.string.connection_error);
	}
	
	

	/**
	 * Создание экрана "Авторизация".
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated with a null root, so the container does not supply layout params for the top
		// view.
		View view = inflater.inflate(R.layout.authorization_new, null);
		
		TextView tvHeader=(TextView) view.findViewById(R.id.textView1);
		
		onClickListener = new ButtonsOnClickListener();     
       
        dialog=new SPWaitDialog(true);
		
		btnLogin = view.findViewById(R.id.auth_imgBtn_login);       
		btnLogin.setOnClickListener(onClickListener);  
       
		btnReg = view.findViewById(R.id.auth_imgBtn_reg);       
		btnReg.setOnClickListener(onClickListener);

		etUserLogin 	= (EditText) view.findViewById(R.id.auth_edt_user);
		etPassword 		= (EditText) view.findViewById(R.id.auth_edt_passw);
        etPassword.setOnEditorActionListener(new AuthKeyListener());
        
        tbSavePass 	=  (ImageView) view.findViewById(R.id.auth_tggl_savepass);
        tbSavePass.setOnClickListener(onClickListener);
        
        btnForgetPass = (TextView) view.findViewById(R.id.auth_btn_forgotpass);       
        btnForgetPass.setOnClickListener(onClickListener);  

        btnToSite = (TextView) view.findViewById(R.id.auth_site);       
        btnToSite.setOnClickListener(onClickListener);  

        view.findViewById(R.id.auth_support).setOnClickListener(onClickListener);  

        
        
        tvError = (TextView) view.findViewById(R.id.auth_txt_ErrMsg);
        
        boolean savePassCheck=SPApplication.getApp(getActivity()).getPrefs().isUserSavePass();
        
        String lastEmail=SPHelper.getApp(getActivity()).getPrefs().getUserEmail();
        
        if (lastEmail!=null) etUserLogin.setText(lastEmail);
        
        // changeCheckState logs an Enable or Disable analytics event on each call, so the calls
        // made here at creation log events too.
        changeCheckState(tbSavePass,savePassCheck);
       
        int count=SPApplication.getApp(getActivity()).getAuthManager().getUsersCount(getActivity());
        Log.d(TAG,"count: "+count);
        // With no stored users the toggle is forced on, overriding the saved preference.
        if (count==0) 
        {
        	changeCheckState(tbSavePass,true);
        }
		
        Bundle args=getArguments();
        
        if (args!=null) 
        {
        	if (args.containsKey(SET_FOCUS)) {
        		setFocus=args.getBoolean(SET_FOCUS);
        	}
        }

		return view;
	}	
	
	/**
	 * Updates the icon, logs the analytics event and stores the state in refIsChecked, which the
	 * login task reads later.
	 */
	private void changeCheckState(ImageView v,boolean isChecked)
	{
		if (isChecked) 
		{
			SPEventLogger.logEvent(getActivity(),"Auth","Save pass","Enable",null);
			v.setImageResource(R.drawable.login_checked);
		}
		else 
		{
			SPEventLogger.logEvent(getActivity(),"Auth","Save pass","Disable",null);
			v.setImageResource(R.drawable.login_unchecked);
		}
		refIsChecked.set(isChecked);
	}
	
	private class ButtonsOnClickListener implements View.OnClickListener {
            
        /**
         * Обработка нажатия кнопок экрана.
         * 
         * @param object Нажатая кнопка.
         * 
         */
        @Override
        public void onClick(View object) 
        {
        	switch(object.getId())
        	{
        	case R.id.auth_imgBtn_login:
        		// Press the button to authenticate
        		SPLog.l(TAG,"Auth button pressed",false);

        		// canPerformLogin also refuses while a login is running, so repeated taps start
        		// only one task.
        		if(canPerformLogin()) 
        		{
    				SPEventLogger.logEvent(getActivity(), "Auth", "Enter system", null, null);
        			performLogin();
        		}
        	break;
        	
        	case R.id.auth_btn_forgotpass:
        		// Press The 'forgot password?' button.
        		SPLog.l(TAG,"ForgotPass button pressed",false);
        	    goToForgetPass();
        	break;
	
        	case R.id.auth_imgBtn_reg:
        		SPLog.l(TAG,"Reg button pressed",false);
				SPEventLogger.logEvent(getActivity(), "Auth", "Register", null, null);
        	    goToReg();
        	break;
        	
        	case R.id.auth_site:
        		SPLog.l(TAG,"GoToSite button pressed",false);
				SPEventLogger.logEvent(getActivity(), "Auth", "Open site", null, null);

        		WebBrowser.start(getActivity(), ru.selrotor.info.SPInfoUtils.getAuthAddr(), 0);
        		break;
        	// Flips the toggle: a checked state becomes unchecked and the other way round.
        	case R.id.auth_tggl_savepass:
        		
        		boolean state=true;
        		
        		if (refIsChecked.get()==true) state=false;
        		
        		changeCheckState(tbSavePass, state);
        		
        	break;
        	
        	case R.id.auth_support:

        		// The support page URL gets parameters added for the current auth manager user ID
        		// before it is opened.
        		Uri uriSupport=Uri.parse(ru.selrotor.info.SPInfoUtils.getAuthAddr() + "/onlineSupport/");

        		{
        			String email=SPApplication.getApp(getActivity()).getAuthManager().mUserID;
        			
        			uriSupport=SPWebFormUtils.addParams(getActivity(), uriSupport, email);
        		}
        		
        		WebBrowser.start(getActivity(),uriSupport.toString(), 1);

			break;
        	default:
        	break;
        	}
        }
    }
	 /**
     * A class that handles the keyboard "Done" action.
     */
	private class AuthKeyListener implements TextView.OnEditorActionListener{

		@Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // The Done action skips canPerformLogin and relies only on the busy flag and the
            // non-empty check in performLogin, so empty fields show no error text.
            if (actionId == EditorInfo.IME_ACTION_DONE) 
            {
            	if (!alreadyAuthProcessing.get()) performLogin();
            	handled = true;
            } 
            return handled;
        }
	}

	/**
	 * True from task start until onPostExecute; both login paths set and read it on the main
	 * thread.
	 */
	private AtomicBoolean alreadyAuthProcessing=new AtomicBoolean(false);
	
	/**
	 * Returns true only when no login is running and both fields are filled. The email is tested
	 * after lowercasing and trimming, the password as typed. Example: an empty password with email
	 * "a@b" shows the no-password error, and an email made only of spaces counts as empty.
	 */
	private boolean canPerformLogin() 
	{
		boolean result=false;
		
		if (!alreadyAuthProcessing.get()) {
		
	    String login = etUserLogin.getText().toString().toLowerCase().trim();
	    
		if (etPassword.getText().toString().equals(""))
		{
			if (login.equals(""))
			{
				tvError.setText(getResources().getString(R.string.no_email_error));
			}
			else
			{
				tvError.setText(getResources().getString(R.string.no_password_error));
			}
		}
		else
		{
			if (login.equals(""))
			{
				tvError.setText(getResources().getString(R.string.no_email_error));
			}
			else
			{
				result=true;
			}
		}
		}
		return result;
	}
    
    /**
     * Выполняет авторизацию на сервере
     *      
     *
     */
	private void performLogin() 
    {
	// Checks the raw texts, unlike canPerformLogin, which trims the email first.
	if (!etUserLogin.getText().toString().isEmpty()&&
		!etPassword.getText().toString().isEmpty())
	{		
			// Set before the task starts, so a second tap or Done press is ignored until
			// onPostExecute clears it.
			alreadyAuthProcessing.set(true);
			final Activity activity = getActivity();
    		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
    	    {
    	    	@Override
    	    	protected void onPreExecute()
    	    	{
    	    		dialog.show(getChildFragmentManager(),"dialog");
    	    	}
    	    	
    	        @Override
    	        protected Integer doInBackground(Void... none)
    	        {
    	        	String login = etUserLogin.getText().toString().toLowerCase().trim();
    	    		String passwrd=etPassword.getText().toString();
    	    		// Only the MD5 hash of the password is stored in preferences and sent.
    	    		String passwrdHash=BNUtils.md5(passwrd);
    	    		boolean savePass=refIsChecked.get();
    	    		
    	    		SPSharedPreferences prefs=SPApplication.getApp(activity).getPrefs();

    	    		// With the toggle on, the email and hash are saved for the automatic login in
    	    		// SPLaunch.isNeedAuth. With it off, both are cleared, so that login has
    	    		// nothing to send.
    	    		if (savePass)
    	    		{
		        		prefs.setUserEmail(login);
		        		prefs.setUserPassHash(passwrdHash);
    	        		prefs.setUserSavePass(true);
    	    		}
    	    		else
    	    		{
		        		prefs.setUserEmail(null);
		        		prefs.setUserPassHash(null);
    	        		prefs.setUserSavePass(false);
    	    		}
    	    		
    	    	    JsonObject jo = new JsonObject();
    	    	    jo.addProperty("auth_email", login);
    	    	    jo.addProperty("auth_passwrdHash", passwrdHash);
    	    	    // Sent here as 1 or 0, whereas SPLaunch sends a boolean for the same key.
    	    	    jo.addProperty("auth_savePasswrd", savePass?1:0);
    	    	    
    	        	int result=SPHelper.getApp(activity).authMgr.auth(activity,jo,3);
    	        	
    	        	return result;
    	        }

    	        @Override
    	        protected void onPostExecute(Integer result)
    	        {
    	        	// A null activity means the fragment was detached while the task ran; the flag
    	        	// is reset and the UI is left alone.
    	        	if (getActivity() == null)
    	        	{
    	        		alreadyAuthProcessing.set(false);
    	        		return;
    	        	}
    	        	// dismissAllowingStateLoss avoids an exception when the result arrives after
    	        	// the host has saved its state.
    	        	dialog.dismissAllowingStateLoss();
    	        	// Code 1 opens the app, and codes 2 to 4 show the wrong-password, unknown-user
    	        	// and connection messages. Any other value throws IllegalStateException.
    	        	switch (result) 
    	        	{
    	        	case 1:
    	        	// Auth done
    	        		openApp();
    	        	break;
    	        	case 2:
    	        		// Auth error  Неверный пароль    	
    	        		tvError.setText(MSG_WRONG_LOGIN_PASS);
    	        	break;
    	        	case 3:
    	        		// Auth error Пользователь не зарегистрирован
    	        		tvError.setText(MSG_UNDEF_USER);

    	        	break;
    	        	case 4:
    	        		// Auth error  Connection error
    	        		tvError.setText(MSG_CONNECT_ERROR);

    	        	break;
    	        	default:
    	        		// auth error
    	        		throw new IllegalStateException();
    	        	}
	    			alreadyAuthProcessing.set(false);
    	        }
    	    };
    	    task.execute();
		}
	}
    
    
    /**
     * Each navigation helper casts the host to SPLaunch, so this fragment must be hosted by
     * SPLaunch or a ClassCastException follows.
     */
    private void goToForgetPass() 
    {
    	((SPLaunch) getActivity()).showForgetPass();
	}
    
    private void goToReg() 
    {
    	((SPLaunch) getActivity()).showReg();
	}
    
    private void openApp()
    {
    	((SPLaunch) getActivity()).openApp();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// Focus and keyboard are requested on every resume while setFocus is true, not only the
		// first time.
		if (setFocus) SPLaunch.requestFocusAndKeyboard(getActivity(), etUserLogin);

		
		// Screen logging and the view timer start here and end in onPause, which pairs each timer
		// with one visible period.
		SPEventLogger.logFirstScreenShow(getActivity(),"SignIn",getActivity().getIntent());
		
		timeMap=SPEventLogger.startTimer("View","SignIn", null);
	}
	
	@Override
	public void onPause() {
		SPEventLogger.endTimer(getActivity(),timeMap);
		SPEventLogger.endScreen(getActivity(),"SignIn");
		super.onPause();
	}
	
	
}
