/*
 * Shows one modal Dialog at a time, whose content is one of five inflated views, and reports
 * button taps as Message codes to the handler given at construction. Each public show method
 * updates the text in place when its view is already current. Otherwise it calls close_view,
 * inflates a fresh copy of the view and opens a new Dialog through open_dialog. Dot animations and
 * the information auto-close run as runnables on mHandler, and close_view removes all of them, so
 * nothing fires for a dialog that has been closed. current_show_view is the state that decides
 * between updating in place and reopening.
 */
package com.fenbetia.kuriosnap.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetia.kuriosnap.R;
import com.fenbetia.kuriosnap.udp.PacketData;

public class UtilsShowView
{
	private Context mContext = null;
	/**
	 * Receives every exit and confirm code. It must be non-null before any dialog button is
	 * tapped.
	 */
	private Handler message_hanler = null;
	
	
	/**
	 * Each show method inflates its view again before opening it, so these fields always refer to
	 * the most recent copy.
	 */
	private View chuangsong_view = null;
	private View fasong_queren_view = null;
	private View information_view = null;
	private View wait_confirmation_view = null;
	private View compressing_show_view = null;
	
	
	private TextView information_text = null;
	
	private TextView fasong_queren_text = null;
	
	private TextView chuangsong_text = null;
	private ImageView chuangsong_exit = null;
	private TextView chuangsong_name = null;
	private TextView chuangsong_point_1 = null;
	private TextView chuangsong_point_2 = null;
	private TextView chuangsong_point_3 = null;
	private TextView chuangsong_point_4 = null;
	
	
	private TextView wait_point_1 = null;
	private TextView wait_point_2 = null;
	private TextView wait_point_3 = null;
	private TextView wait_point_4 = null;
	
	
	private TextView progress_text = null;
	
    private WindowManager wmShowView = null;
    private WindowManager.LayoutParams wmParams = null;
    
    private Dialog dlg = null;
    
	/**
	 * The view inside dlg, compared by reference in every show method; close_view sets it to null,
	 * so the next show call reopens.
	 */
	private View current_show_view = null;
	
	/**
	 * Created at field initialisation, so it binds to the Looper of the thread running the
	 * constructor; all delayed runnables are posted here.
	 */
	private Handler mHandler = new Handler();
	 
	private Resources res= null;
	
	
    public UtilsShowView(Context context,Handler handler,Boolean is_uiseng)
    {
    	mContext = context;
    	message_hanler = handler;
    	res=mContext.getResources();
    	init_view();    	
    }
    
    private void init_chuansong_view()
    {
    	chuangsong_view = LayoutInflater.from(mContext).inflate(R.layout.chuangsong_layout, null);
    	progress_text = chuangsong_view.findViewById(R.id.progess_text);
    	chuangsong_text = chuangsong_view.findViewById(R.id.chuangsong_text);
    	chuangsong_exit = chuangsong_view.findViewById(R.id.chuangsong_exit);
    	chuangsong_name = chuangsong_view.findViewById(R.id.chuangsong_name);
    	chuangsong_point_1 = chuangsong_view.findViewById(R.id.chuangsong_point_1);
    	chuangsong_point_2 = chuangsong_view.findViewById(R.id.chuangsong_point_2);
    	chuangsong_point_3 = chuangsong_view.findViewById(R.id.chuangsong_point_3);    	
    	chuangsong_point_4 = chuangsong_view.findViewById(R.id.chuangsong_point_4);
    	
    	
    	// Closes first, then sends CHUANGSONGEXIT when chuangsongview_mode is 0 and JIESHOUEXIT
    	// for any other mode set by showchuangsongview.
    	chuangsong_exit.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				close_view();
				Message m = new Message();
				if(chuangsongview_mode==0)
					m.what = PacketData.CHUANGSONGEXIT;
				else
					m.what = PacketData.JIESHOUEXIT;
				message_hanler.sendMessage(m);
			}
		});
    	
    }
    
    private void init_fasong_queren_view()
    {
    	fasong_queren_view = LayoutInflater.from(mContext).inflate(R.layout.fasong_queren_layout, null);
    	fasong_queren_text = fasong_queren_view.findViewById(R.id.fangsong_text);
    	ImageView im_enter = fasong_queren_view.findViewById(R.id.fasong_enter);
    	im_enter.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				// queren_mode is set on every showfasongquerenview call, so the buttons read the
				// mode of the text shown.
				close_view();
				Message m = new Message();
				m.what = (queren_mode==0)? PacketData.FASONGENTER:PacketData.RECEIVEENTER;				
				message_hanler.sendMessage(m);
			}
		});
    	
    	ImageView im_exit = fasong_queren_view.findViewById(R.id.fasong_exit);
    	im_exit.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				close_view();
				Message m = new Message();
				m.what =  (queren_mode==0)?PacketData.FASONGEXIT:PacketData.RECEIVEEXIT;			
				message_hanler.sendMessage(m);
			}
		});
    
    }
    
    
    private void init_wait_view(){
    	wait_confirmation_view = LayoutInflater.from(mContext).inflate(R.layout.wait_confirmation_layout, null);
    	wait_point_1 = wait_confirmation_view.findViewById(R.id.wait_point_1);
    	wait_point_2 = wait_confirmation_view.findViewById(R.id.wait_point_2);
    	wait_point_3 = wait_confirmation_view.findViewById(R.id.wait_point_3);
    	wait_point_4 = wait_confirmation_view.findViewById(R.id.wait_point_4);
    }
    
    private void init_compressing_view(){
    	compressing_show_view = LayoutInflater.from(mContext).inflate(R.layout.compressing_file_layout, null);
    	compressing_name = compressing_show_view.findViewById(R.id.compressing_name);
    	compressing_progress = compressing_show_view.findViewById(R.id.compressing_progress);
    	compressing_ext = compressing_show_view.findViewById(R.id.compressing_no);
    	compressing_ext.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				close_view();
				Message m = new Message();
				// Sends the bare value 10 instead of a PacketData constant, so the receiving
				// handler must match that literal.
				m.what=10;
				message_hanler.sendMessage(m);
			}
		});
    	
    }
    private TextView compressing_progress = null;
    private TextView compressing_name = null;
    private ImageView compressing_ext = null;
    private void init_information_view()
    {
    	information_view = LayoutInflater.from(mContext).inflate(R.layout.information_layout, null);
    	information_text = information_view.findViewById(R.id.information_text);
    
    }
    
    private void init_view()
    {
    	wmShowView = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        // A full-screen, non-focusable, portrait, RGBA_8888 window setup kept in wmParams; the
        // dialogs shown here go through Dialog in open_dialog.
        wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;  
        wmParams.format = PixelFormat.RGBA_8888;  
        wmParams.flags =  LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_NOT_FOCUSABLE;  
        wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        wmParams.width = LayoutParams.MATCH_PARENT;
        wmParams.height = LayoutParams.MATCH_PARENT;
        
        
        init_chuansong_view();
        init_fasong_queren_view();
        init_information_view();
        init_wait_view();
        init_compressing_view();
       
    	
    }
    
    /**
     * Can be called with nothing shown, since the null check skips dismiss. Removing all four
     * runnables stops every animation tick and any pending delayed close.
     */
    public void close_view()
    {  
		if(dlg!=null)
		{
			dlg.dismiss();
			dlg = null;
		}
		current_show_view = null;
		mHandler.removeCallbacks(setchuangsongdone_runnable);
		mHandler.removeCallbacks(wait_confirmation_runnable);
		mHandler.removeCallbacks(delay_close_view);
		mHandler.removeCallbacks(compressing_runnable);
		
    }
    
    
    /**
     * Posted by showinformationview to close the information view 2000 ms later.
     */
    private Runnable delay_close_view = new Runnable()
	{
		
		@Override
		public void run()
		{
			close_view();
			
		}
	};
	
	 private int chuangsongdong_mode = 0;
	 /**
	  * The runnable reposts itself after setchuangsongdone has already posted one, leaving two
	  * pending. When the first fires, setchuangsongdone removes the other, so the dots still
	  * advance once per second.
	  */
	 private Runnable setchuangsongdone_runnable = new Runnable()
	 {
		
		@Override
		public void run()
		{
			setchuangsongdone(chuangsongdong_mode);
			mHandler.postDelayed(setchuangsongdone_runnable, 1000); 			
		}
	 };
	
    
    /**
     * Mode n shows the first n dots and any other value hides all four. The next mode is mode + 1,
     * wrapping after 4, so the display cycles 0, 1, 2, 3, 4, 0 dots.
     */
    private void setchuangsongdone(int mode)
    {
    	mHandler.removeCallbacks(setchuangsongdone_runnable);
    	switch(mode)
    	{
    	case 1:  	
    		
    		chuangsong_point_1.setVisibility(View.VISIBLE);
    		chuangsong_point_2.setVisibility(View.INVISIBLE);
    		chuangsong_point_3.setVisibility(View.INVISIBLE);
    		chuangsong_point_4.setVisibility(View.INVISIBLE);
    		break;
    	case 2:  	
    		
    		chuangsong_point_1.setVisibility(View.VISIBLE);
    		chuangsong_point_2.setVisibility(View.VISIBLE);
    		chuangsong_point_3.setVisibility(View.INVISIBLE);
    		chuangsong_point_4.setVisibility(View.INVISIBLE);
    		break;
    	case 3:  	
    		
    		chuangsong_point_1.setVisibility(View.VISIBLE);
    		chuangsong_point_2.setVisibility(View.VISIBLE);
    		chuangsong_point_3.setVisibility(View.VISIBLE);
    		chuangsong_point_4.setVisibility(View.INVISIBLE);
    		break;
    	case 4:  	
    		
    		chuangsong_point_1.setVisibility(View.VISIBLE);
    		chuangsong_point_2.setVisibility(View.VISIBLE);
    		chuangsong_point_3.setVisibility(View.VISIBLE);
    		chuangsong_point_4.setVisibility(View.VISIBLE);
    		break;
    	 default:
    		 
    		chuangsong_point_1.setVisibility(View.INVISIBLE);
    	  	chuangsong_point_2.setVisibility(View.INVISIBLE);
    	  	chuangsong_point_3.setVisibility(View.INVISIBLE);
    	  	chuangsong_point_4.setVisibility(View.INVISIBLE);
        	break;
    	}
    	
    	chuangsongdong_mode = mode +1;
    	if(chuangsongdong_mode>4)
    		chuangsongdong_mode = 0;
    	mHandler.postDelayed(setchuangsongdone_runnable, 1000); 
    	
    }
    
    
    /**
     * 0 selects the transfert_done text and the CHUANGSONGEXIT code; any other value selects
     * receive_done and JIESHOUEXIT.
     */
    private int chuangsongview_mode = 0;
    
    
    /**
     * When the view is already shown, only the name and progress change, and progress is appended
     * as given after current_progress_title. Opening always shows "0%" and ignores the progress
     * argument.
     */
    public void showchuangsongview(String name,int mode,String progress,Activity act)
    {
    	
    	
    	if(current_show_view==chuangsong_view)
    	{
    		progress_text.setText(res.getString(R.string.current_progress_title)+progress);
    		chuangsong_name.setText(""+name);
    	}
    	else{
    		close_view();
    		init_chuansong_view();
    		chuangsong_name.setText(""+name);
    		progress_text.setText(res.getString(R.string.current_progress_title)+"0%");
    		chuangsong_text.setText(""+((mode==0)?res.getString(R.string.transfert_done):res.getString(R.string.receive_done)));
    		
    		 chuangsongdong_mode = 0;
    		 chuangsongview_mode = mode;
    		open_dialog(chuangsong_view,act);
    		
    	}
    	
    }
    
    /**
     * -1 until the first showfasongquerenview call; 0 means FASONG codes, any other value RECEIVE
     * codes.
     */
    private int queren_mode = -1;
    public void showfasongquerenview(String filepath,int mode,Activity act)
    {
    	if(current_show_view==fasong_queren_view)
    	{
    		// Mode 0 builds title + filepath + " ?", e.g. "<title>a.jpg ?"; other modes show the
    		// receive title without a path. This update path reads resources from act, while the
    		// opening path reads them from mContext.
    		String str = (mode==0)?(act.getResources().getString(R.string.fasong_queren_title)+filepath+" ?"):act.getResources().getString(R.string.receive_queren_title);
    		fasong_queren_text.setText(""+str);
    		queren_mode = mode;
    	}
    	else
    	{
    		close_view();
    		init_fasong_queren_view();
    		String str = (mode==0)?(mContext.getResources().getString(R.string.fasong_queren_title)+filepath+" ?"):mContext.getResources().getString(R.string.receive_queren_title);
    		fasong_queren_text.setText(""+str);
    		open_dialog(fasong_queren_view,act);
    		queren_mode = mode;
    	}
    }
    
    
    
    
    
    
    
    
    
    private int wait_confirmation_mode = 0;
    /**
     * Same self-reposting pattern as setchuangsongdone_runnable; setwait_confirmation removes the
     * duplicate post, so there is one step per second.
     */
    private Runnable wait_confirmation_runnable = new Runnable()
	 {
		
		@Override
		public void run()
		{
			setwait_confirmation(wait_confirmation_mode);
			mHandler.postDelayed(wait_confirmation_runnable, 1000); 			
		}
	 };
    
	
	
    /**
     * Same cycle as setchuangsongdone, applied to the four wait dots: 0 hides all, 1 to 4 show
     * that many, then it wraps to 0.
     */
    private void setwait_confirmation(int mode)
    {
    	mHandler.removeCallbacks(wait_confirmation_runnable);
    	switch(mode)
    	{
    	case 1:  	
    		wait_point_1.setVisibility(View.VISIBLE);
    		wait_point_2.setVisibility(View.INVISIBLE);
    		wait_point_3.setVisibility(View.INVISIBLE);
    		wait_point_4.setVisibility(View.INVISIBLE);
    		break;
    	case 2:  	
    		
    		wait_point_1.setVisibility(View.VISIBLE);
    		wait_point_2.setVisibility(View.VISIBLE);
    		wait_point_3.setVisibility(View.INVISIBLE);
    		wait_point_4.setVisibility(View.INVISIBLE);
    		break;
    	case 3:  	
    		
    		wait_point_1.setVisibility(View.VISIBLE);
    		wait_point_2.setVisibility(View.VISIBLE);
    		wait_point_3.setVisibility(View.VISIBLE);
    		wait_point_4.setVisibility(View.INVISIBLE);
    		break;
    	case 4:  	    		
    		wait_point_1.setVisibility(View.VISIBLE);
    		wait_point_2.setVisibility(View.VISIBLE);
    		wait_point_3.setVisibility(View.VISIBLE);
    		wait_point_4.setVisibility(View.VISIBLE);
    		break;
    	 default:
    		 
    		wait_point_1.setVisibility(View.INVISIBLE);
    	  	wait_point_2.setVisibility(View.INVISIBLE);
    	  	wait_point_3.setVisibility(View.INVISIBLE);
    	  	wait_point_4.setVisibility(View.INVISIBLE);
         	break;
    	}
    	
    	wait_confirmation_mode = mode +1;
    	if(wait_confirmation_mode>4)
    		wait_confirmation_mode = 0;
    	mHandler.postDelayed(wait_confirmation_runnable, 1000); 
    	
    }
    
    private int compressing_mode = 0;
    private Runnable compressing_runnable = new Runnable()
	 {
		
		@Override
		public void run()
		{
			set_compressing(compressing_mode);
			mHandler.postDelayed(compressing_runnable, 1000); 			
		}
	 };
    /**
     * Only advances compressing_mode through 0 to 4 and reschedules itself; no view is changed
     * here.
     */
    private void set_compressing(int mode){

    	mHandler.removeCallbacks(compressing_runnable);  
    	
    	compressing_mode = mode +1;
    	if(compressing_mode>4)
    		compressing_mode = 0;
    	mHandler.postDelayed(compressing_runnable, 1000); 

   }
    
    
    /**
     * A repeat call while the view is shown does nothing. Opening resets the cycle:
     * setwait_confirmation(0) hides all dots and schedules the first tick, which shows one dot a
     * second later.
     */
    public void showwaitconfirmationview(final Activity act)
    {
    	if(current_show_view==wait_confirmation_view)
    	{
    		
    	}
    	else{
    		close_view();
		    init_wait_view();
		    wait_confirmation_mode = 0;
		    setwait_confirmation(0);
    		open_dialog(wait_confirmation_view,act);
    	}
    }
    
    /**
     * Updating with a null name blanks and hides the name and progress; otherwise it shows the
     * name and "title + progress + ' %'", e.g. "…45 %".
     */
    public void showcompressingview(final Activity act,String name,int progress)
    {
    	if(current_show_view==compressing_show_view)
    	{
    		if(name==null){
    			compressing_name.setText("");
    			compressing_progress.setText("");
    			compressing_name.setVisibility(View.INVISIBLE);
    			compressing_progress.setVisibility(View.INVISIBLE);
    			
    		}
    		else{

    			compressing_name.setText(name);
    			compressing_progress.setText(res.getString(R.string.current_progress_title) + progress + " %");
    			compressing_name.setVisibility(View.VISIBLE);
    			compressing_progress.setVisibility(View.VISIBLE);
    		}
    	}
    	else{
    		
    		// The view opens only with a null name; a call with a name while another view, or
    		// none, is current is ignored.
    		if(name!=null)
    			return;
    		
    		
    		close_view();
		    init_compressing_view();
    		
		   
    
		    if(name==null){
		    		compressing_name.setText("");
		    		compressing_progress.setText("");
		    		compressing_name.setVisibility(View.INVISIBLE);
		    		compressing_progress.setVisibility(View.INVISIBLE);
		    		
		  }
		 else{

		    		compressing_name.setText(name);
		    		compressing_progress.setText(res.getString(R.string.current_progress_title) + progress + " %");
		    		compressing_name.setVisibility(View.VISIBLE);
		    		compressing_progress.setVisibility(View.VISIBLE);
		    		

		 }
    		
    		
    		open_dialog(compressing_show_view,act);
    	}	
    }
    
    /**
     * Every call restarts the 2000 ms auto-close. Calls at t = 0 and t = 1.5 s close the view at t
     * = 3.5 s, because the update path removes the pending close before reposting.
     */
    public void showinformationview(String info,final Activity act)
    {
    	if(current_show_view==information_view)
    	{
    		information_text.setText(""+info);
    		mHandler.removeCallbacks(delay_close_view);
    		
    	}
    	else
    	{
    		close_view();
    		init_information_view();
    		information_text.setText(""+info);
    		open_dialog(information_view,act);
    		
    	}
    	mHandler.postDelayed(delay_close_view, 2000); 
    }
    
    /**
     * Overwrites dlg without dismissing it, so callers run close_view first; otherwise the earlier
     * Dialog would stay open and lose its reference.
     */
    private void open_dialog(View v,final Activity act)
    {
    	
    	current_show_view = v;	
		 
		 dlg = new Dialog(act, R.style.dialog);
		 dlg.setContentView(current_show_view);
		 dlg.setCanceledOnTouchOutside(false);		 
		 dlg.setOnKeyListener(keylistener);
		 dlg.show();
		 	
    	
    }

    
    /**
     * Consumes BACK events whose repeat count is 0 and returns false for all other keys, so a
     * single BACK press does not reach the dialog's default handling.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {  
        @Override  
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
            if (keyCode == KeyEvent.KEYCODE_BACK  
                    && event.getRepeatCount() == 0) {  
                return true;  
            } else {  
                return false;  
            }  
        }  
    };  
}
