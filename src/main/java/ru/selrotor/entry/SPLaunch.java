/*
 * Entry screen that decides at startup whether the user must sign in. onCreate checks this through
 * isNeedAuth, which either logs the sync manager in for an already authorized user or retries a
 * login with the saved email and password hash. When that check fails, the screen hosts the
 * SPAuthorization fragment. On a run with no stored users it also opens the registration web form
 * or, when offline, the connection-absent dialog. When no sign-in is needed, or the user signs in
 * later, openApp starts SPPhone and finishes this activity; static keyboard helpers used by the
 * fragment live here too.
 */
package ru.selrotor.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonObject;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPForegroundCheckActivity2_old;
import ru.selrotor.application.SPHelper;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.connection.SPConnectionChangeNotifier;
import ru.selrotor.entry.auth.SPAuthorization;
import ru.selrotor.phone.SPPhone;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.ticket.bagreport.SPBugReport;
import ru.selrotor.webform.SPWebForm;
import ru.selrotor.widget.WidgetManager;

public class SPLaunch extends SPRootActivity 
{	
	public static final String TAG = SPLaunch.class.getSimpleName();
	
	public static final String ACTION = "notification_action";
	public static final String OPEN_NOTE = "open_note";
	public static final String OPEN_NOTEPAD = "open_notepad";
	
	public static final String STOP_PASSWORDTIME="show_pass";
	
	
	/**
	 * Bundle key for isFirst, which stops the registration form from opening again when the
	 * activity is recreated, for example on rotation.
	 */
	public  static final String STATE_IS_FIRST="state_is_first";
	private boolean isFirst=true;
	
				    
	/** * 
	 * This is the screen with the authorization or registration.
	 */	    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	SPLog.d(TAG, "onCreate()", false);
    	
    	// Set before super.onCreate so the base class already sees the flag during its own
    	// onCreate; this screen runs its own check below.
    	setNeedCheckAuth(false);
    	super.onCreate(savedInstanceState);

    	SPEventLogger.initMAT(this);
    	
    	setContentView(R.layout.sp_fragment_activity);
    	   	
    	   WidgetManager.updateAllWidgets(this);

   	
    	// A missing key defaults to true, so a fresh start counts as the first one.
    	if (savedInstanceState != null)
    	{
    		isFirst=savedInstanceState.getBoolean(STATE_IS_FIRST,true);
    	}
      
    	SPHelper.getApp(this).getEditorUpdater().updateIfNeed();
    	
    	if (this.checkNeedAuth())
    	{
    		SPBugReport.showIfNeed(this);
    	}
    	
    	// Each call to checkNeedAuth runs isNeedAuth again, which can issue another login attempt
    	// with the saved credentials.
    	if (this.checkNeedAuth())
    	{
    		SPAuthManager mgr=SPApplication.getApp(this).getAuthManager();
        	// With no stored users, the sign-in form is shown without focusing the email field,
        	// and registration is offered next.
        	if (mgr.getUsersCount(this)==0) 
        	{
        		// The container check stops a recreated activity, whose fragment manager has
        		// already restored the old fragment, from adding a second copy.
        		if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) this.showAuth(false);
        		SPApplication.getApp(this).getConnectionAware();
        		
        		if (SPConnectionChangeNotifier.ConnectionType.DISCONNECT  == SPConnectionChangeNotifier.getConnectionType(this))
        		{
        			
        			SPConnectionAbsentDialog dialog=new SPConnectionAbsentDialog();
        			// The lookup by the "dialog" tag likewise prevents a second dialog after
        			// recreation.
        			if (getSupportFragmentManager().findFragmentByTag("dialog") == null) dialog.show(getSupportFragmentManager(), "dialog");
        		}
        		else
        		{
		          // isFirst is cleared before the form opens and is saved in onSaveInstanceState,
		          // so after a rotation the form is not opened again.
		          if (isFirst) 
		          {
		        	  isFirst=false;
		        	  showReg();
		          }
        		}
        	}
        	else 
        	{
          		// Users already exist, so the email field gets focus and the keyboard once the
          		// fragment resumes.
          		if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) this.showAuth(true);
	        	
        	}
    	}
    	else
    	{
    		SPForegroundCheckActivity2_old.showDialogOnStart=true;
    		this.openApp();	
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean(STATE_IS_FIRST,(boolean)isFirst);

    	Log.d(TAG,"onSaveInstanceState() isFirst = "+isFirst);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	// Unlike onCreate, a missing key reads as false here; this runs after onCreate and
    	// overwrites isFirst with the same saved value.
    	isFirst=savedInstanceState.getBoolean(STATE_IS_FIRST);

    	Log.d(TAG,"onRestoreInstanceState() isFirst = "+isFirst);
    }    
   
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
    	// Opens the app if the user got authorized in the meantime
    	if (SPApplication.getApp(this).getAuthManager().isAuth()) this.openApp();
	}
	
	/**
	 * Adds the authorization fragment to this screen.
	 * @param setFocus hint to set focus or not into the auth e-mail field
	 */
	public void showAuth(boolean setFocus)
	{	
		SPLog.d(TAG, "showAuth()", false);
		SPAuthorization authFragment=new SPAuthorization();
		
		Bundle args = new Bundle();
		args.putBoolean(SPAuthorization.SET_FOCUS, setFocus);
		authFragment.setArguments(args);;
		
		getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer,authFragment).commit();
	}
	
	/**
	 * Called when the register form button is pressed, opens the registration web form. 
	 */
	public void showReg() 
	{
		SPLog.d(TAG, "showReg() isFirst = "+isFirst, false);
		
		SPWebForm.open(this, "signUp",null,null,null);
	}
	
	/**
	 * Called when the restore password form button is pressed, opens the restore password web form. 
	 */
	public void showForgetPass() 
	{
		SPLog.d(TAG, "showForgetPass()", false);
		
		SPLaunch.hideKeyboard(this);
		SPWebForm.open(this, "forgotPasswrd",null,null,null);
	}
	   
	public void openApp() 
	{
    	SPLog.d(TAG, "openApp()", false);
		
		Intent intent=new Intent(this,SPPhone.class);  
	    Bundle extras = getIntent().getExtras();  
	    
	    // Extras are forwarded only when the launch intent carries ACTION, so a notification
	    // launch reaches SPPhone with all its extras while other launches start it plain.
	    if (extras!=null) 
	    {
	    	if (extras.containsKey(ACTION)) 
	    	{
	    		EMP.d("alarmstester","openApp("+extras.getString("ID")+")");
	    		intent.putExtras(extras);
			} 
	    }
	
	    startActivity(intent);
 	    // Finishing removes this screen from the back stack, so pressing back in SPPhone does not
 	    // return here.
 	    this.finish();
	}
	
	
	
    private boolean checkNeedAuth()
    {
    	SPLog.d(TAG, "checkNeedAuth start = ", false);
    	boolean result = isNeedAuth();
    	SPLog.d(TAG, "checkNeedAuth result = "+result, false);
    	return result;
    }
    
    /**
     * Returns true when the user still has to sign in. Status 1 from authMgr.auth counts as
     * success, as in SPAuthorization where 1 opens the app, so any other status, for example 4,
     * gives true.
     */
    private boolean isNeedAuth()
    {
    	SPLog.d(TAG, "isNeedAuth start", false);
    	boolean result = false;
    	if (SPHelper.getApp(this).authMgr.isAuth()) 
    	{

    		// An authorized user needs no form; the sync manager is logged in with the current
    		// user ID instead.
    		SPHelper.getApp(this).syncMgr.logIn(SPHelper.getApp(this).authMgr.mUserID);
    		
    		SPLog.d(TAG, "isNeedAuth result = false", false);
    		result = false;
    	}
    	else
    	{
    	    JsonObject jo = new JsonObject();
    	    String email=SPHelper.getApp(this).getPrefs().getUserEmail();
    	    String passwrdHash=SPHelper.getApp(this).getPrefs().getUserPassHash();
    	    jo.addProperty("auth_email", email);
    	    jo.addProperty("auth_passwrdHash", passwrdHash);
    	    // savePasswrd is true exactly when a stored hash exists.
    	    jo.addProperty("auth_savePasswrd", passwrdHash!=null);

    		int status=SPHelper.getApp(this).authMgr.auth(this,jo,1);
    		SPLog.d(TAG, "status = "+status, false);
    		result = status!=1;
    		SPLog.d(TAG, "isNeedAuth result = "+result, false);
    	}
    	return result;
    }
	/**    
	 * Hides the soft keyboard of the currently focused view.    
	 * @param activity the activity holding the focus.    
	 */    
	public static void hideKeyboard( Activity activity ) 
	{        
		InputMethodManager inputManager = ( InputMethodManager ) activity.getSystemService( INPUT_METHOD_SERVICE );    
		// Check whether the currently focused
        View focus = activity.getCurrentFocus();      
        // widget keypad and field associated    
        if ( focus != null ) 
        {           
        	// Runs only when some view has focus, since its window token is needed.
        	// HIDE_NOT_ALWAYS leaves a keyboard open if it was shown with SHOW_FORCED.
        	inputManager.hideSoftInputFromWindow( focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );        
        }    
	}

	/**    
	 * Hides the soft keyboard of the given view.    
	 * @param activity the activity holding the view.    
	 */    
	public static void hideKeyboard( Activity activity, View view ) 
	{        
		InputMethodManager inputManager = ( InputMethodManager ) activity.getSystemService( INPUT_METHOD_SERVICE );    
        inputManager.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );        
	}
	
	/**
	 * Focuses the view, then asks for the keyboard 200 ms later through the view's message queue,
	 * so the focus change settles before showSoftInput runs.
	 */
	public static void requestFocusAndKeyboard(final Context context,final View view)
	{
		view.requestFocus();
		view.setFocusableInTouchMode(true);

		view.postDelayed(
			      new Runnable()
			      {
			        @Override
			        public void run()
			        {
			          InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			          imm.showSoftInput(view, 0);
			        }
			}, 200);
	}
	
	@Override
	protected void onDestroy() 
	{
		SPLog.d(TAG, "onDestroy()", false);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();

    	SPEventLogger.resumeMAT(this);

	}
	
	
	
}
