/*
 * Runs the main screen for browsing photos, videos and slide files on external storage and for
 * exchanging them with a peer through a transfile object. Background scan threads post their
 * results to message_handler, which stores them in the static image_info, video_info and
 * boo_slide_file lists and rebroadcasts UPDATA_IMAGE or UPDATA_VIDEO so that mReceiver rebuilds
 * the grids. Sending and receiving are each driven by a Runnable that polls transfile on mHandler,
 * every 200 ms for sending and every 100 ms for receiving, and steps through transfile's numeric
 * status codes while updating UtilsShowView. A send copies the static select_path list, which
 * set_select_path fills, into send_path. Wi-Fi and screen broadcasts decide when the screen closes
 * itself and whether an incoming request may bring it to the front.
 */
package com.fenbetia.kuriosnap;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbetia.kuriosnap.photo.BitmapUtilities;
import com.fenbetia.kuriosnap.photo.MyGridViewAdapter_boo_slide;
import com.fenbetia.kuriosnap.photo.MyGridViewAdapter_floder_file;
import com.fenbetia.kuriosnap.photo.UtilsShowView;
import com.fenbetia.kuriosnap.thread.FileInfo;
import com.fenbetia.kuriosnap.thread.LessenImageThread;
import com.fenbetia.kuriosnap.thread.ScanBooSlideThread;
import com.fenbetia.kuriosnap.thread.ScanImageThread;
import com.fenbetia.kuriosnap.thread.ScanVideoThread;
import com.fenbetia.kuriosnap.thread.VideoFileDealThread;
import com.fenbetia.kuriosnap.udp.PacketData;
import com.fenbetia.transfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The Runnables and message_handler are created at field initialisation with no-argument Handler
 * constructors, so they all run on the looper of the thread that constructs the activity and take
 * turns on the shared fields below.
 */
public class Picture_Video_Activity extends Activity {
	/**
	 * Action names the activity broadcasts to itself; mReceiver listens for both and reloads the
	 * grid that matches.
	 */
	public static String UPDATA_IMAGE = "updata_image_info";
	public static String UPDATA_VIDEO = "updata_video_info";

	/**
	 * Worker threads started from onClick for videos and images. A non-null reference means one
	 * may still be running; it is flagged to stop and set to null when a result arrives or on
	 * destroy.
	 */
	private LessenImageThread mLessenImageThread = null;
	private VideoFileDealThread mVideoFileDealThread = null;
	/**
	 * Static so the lists outlive a single instance and other classes can reach them. Each
	 * FileInfo is one folder with its file paths, and message_handler replaces a whole list when
	 * its scan finishes.
	 */
	public static List<FileInfo> image_info = new ArrayList<FileInfo>();
	public static List<FileInfo> video_info = new ArrayList<FileInfo>();
	/**
	 * Paths of slide files from the slide scan; they are shown only in ppt_GridView.
	 */
	public static List<String> boo_slide_file = new ArrayList<String>();
	/**
	 * file_list holds the paths of the folder now open in file_GridView, and floder_list holds one
	 * path per folder (that folder's first file) for floder_GridView. onDestroy sets both to null.
	 */
	private List<String> file_list = new ArrayList<String>();
	private List<String> floder_list = new ArrayList<String>();
	/**
	 * Download folder, ending in a slash. transfile writes received files here and received names
	 * are appended to it; its test subfolder is wiped on create and on destroy.
	 */
	private static String loadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KurioSNAP/";
	/**
	 * Folder whose files rename_video marks with a .temp suffix on destroy.
	 */
	private String video_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KurioSNAP/Video";
	private GridView file_GridView, floder_GridView, ppt_GridView;
	private MyGridViewAdapter_floder_file file_MyGridViewAdapter, floder_MyGridViewAdapter;
	private MyGridViewAdapter_boo_slide boo_slide_MyGridViewAdapter;
	private ScanImageThread ImageThread;
	private ScanVideoThread VideoThread;
	private ScanBooSlideThread BooslideThread;

	private LinearLayout mPhoto_video_layout, Delete_ppt_LinerLayout;

	/**
	 * True on the photo tab and false on the video tab; get_image_info and get_video_info each
	 * return early unless it matches their mode.
	 */
	private Boolean show_photo = true;
	/**
	 * Index of the open folder in floder_GridView. It is reset to 0 whenever a grid is rebuilt,
	 * and a tap on the folder at this index is ignored.
	 */
	private int show_floder_position = 0;

	private UtilsShowView mUtilsShowView;

	private transfile mtransfile;

	private Resources res;

	/**
	 * send_file_path is the file transfile is sending now. send_index is the index of the next
	 * file, because send_file_fun raises it after each successful start. file_size is the byte
	 * total of the whole batch and is passed with every sendfile call.
	 */
	private String send_file_path;
	private int send_index = -1, file_size;
	/**
	 * Paths of the batch being sent. A non-null, non-empty list marks a send in progress: it
	 * blocks a new send and makes the receive poll turn down incoming requests.
	 */
	private ArrayList<String> send_path = null;
	/**
	 * Nonzero while compression progress is simulated at a fixed pace, and zero once the success
	 * message has arrived, when compress_fun runs the bar to its end.
	 */
	private int compress_duration = 0;
	private Handler mHandler = new Handler();
	/**
	 * Takes results from the scan and processing threads and from UtilsShowView, keyed by
	 * msg.what, and runs them all on the main looper.
	 */
	private Handler message_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("ACETEST", "### duration:5= " + msg.what);
			switch (msg.what) {
				case 1:
					// The scan result replaces the static list as a whole. The thread is then
					// flagged to stop and released so a later rescan can start a new one, and the
					// broadcast makes mReceiver rebuild the image grid.
					image_info = (List<FileInfo>) msg.obj;

					if( ImageThread != null){
						ImageThread.setinterrupt(true);
						ImageThread = null;
					}
					sendBroadcast( new Intent( UPDATA_IMAGE ));
					break;
				case 2:
					video_info = (List<FileInfo>) msg.obj;

					if( VideoThread != null){
						VideoThread.setinterrupt(true);
						VideoThread = null;
					}
					sendBroadcast( new Intent( UPDATA_VIDEO ));
					break;
				case 4:
					// Slide results are applied directly, with no broadcast, and reach the screen
					// only while ppt_GridView is visible.
					boo_slide_file = (List<String>) msg.obj;

					if( BooslideThread != null){
						BooslideThread.setinterrupt(true);
						BooslideThread = null;
					}
					get_booslide_info();
					break;
				// Cases 3 and 5 take the list of paths in msg.obj as the batch to send. Any
				// simulated compression progress is stopped, and both processing threads are
				// released before the batch is measured.
				case 3:
				case 5:

					mHandler.removeCallbacks( compress_fun );

					if( send_path != null ){
						send_path.clear();
					}
					send_path = null;
					send_path = (ArrayList<String>) msg.obj;
					if( mLessenImageThread != null){
						mLessenImageThread.setinterrupt(true);
						mLessenImageThread = null;
					}
					if( mVideoFileDealThread != null ){
						mVideoFileDealThread.setinterrupt(true);
						mVideoFileDealThread = null;
					}

					// The batch size is totalled, and a file that fails to open adds nothing. A
					// total of zero, for example when every path is missing, cancels the send and
					// clears the grid selection instead of starting transfile.
					file_size = 0;
					for( int i=0; i<send_path.size(); i++ ){
						String temp_str = send_path.get( i );
						try {
							file_size += getFileSize(new File( temp_str ));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if( file_size > 0 ){
						mUtilsShowView.showwaitconfirmationview( Picture_Video_Activity.this );
						send_index = 0;
						mtransfile.setsendabort();
						send_file_fun();
					}else{
						if( send_path != null ){
							send_path.clear();
						}
						send_path = null;
						send_file_path = null;
						if( file_MyGridViewAdapter != null ){
							file_MyGridViewAdapter.clear_select();
						}
						mUtilsShowView.close_view();
					}
					break;
				case 10:
					mHandler.removeCallbacks( compress_fun );

					if( mVideoFileDealThread != null ){
						mVideoFileDealThread.setinterrupt(true);
						mVideoFileDealThread = null;
					}

					if( send_path != null ){
						send_path.clear();
					}
					send_path = null;
					send_file_path = null;
					file_MyGridViewAdapter.clear_select();
					mUtilsShowView.close_view();
					break;
				// Case 11 drives the compression view. A null name only shows the view at 0. A
				// name with a slash that is not at index 0 carries a label and a duration after
				// the last slash, and that part must parse as an int. For example clip.mp4/30
				// gives compress_name clip.mp4, compress_duration 30 and delay_time 2100 ms per
				// percent. The string sucess ends the simulation.
				case 11:
					String name = (String)msg.obj;
					if( name == null ){
						mUtilsShowView.showcompressingview( Picture_Video_Activity.this, null, 0);
						break;
					}
					// Removing the pending tick first keeps a single compress_fun chain; posting
					// again without it would run two chains and double the pace.
					mHandler.removeCallbacks( compress_fun );
					if( name.lastIndexOf("/") > 0 ){
						mUtilsShowView.showcompressingview( Picture_Video_Activity.this, null, 0);
						compress_name = name.substring( 0, name.lastIndexOf("/") );
						compress_duration = Integer.parseInt( name.substring( name.lastIndexOf("/")+1 ));
						compress_press = 0;
						delay_time = compress_duration*70;
						mHandler.postDelayed(compress_fun, 100);
					}else{
						// After success the remaining percent is spread over about two seconds: at
						// compress_press 60, delay_time is 2000/40 = 50 ms for each of the last 40
						// steps.
						if( "sucess".equals( name ) ){
							compress_duration = 0;
							delay_time = 2000/( 100 -compress_press);
							mHandler.post(compress_fun);
						}
					}
					break;
				// RECEIVEENTER sets transfile's receive status to 2 and RECEIVEEXIT sets it to 3,
				// the same two values the receive poll writes when it accepts or turns down a
				// request. Exit also closes the view and clears allow_recevice.
				case PacketData.RECEIVEENTER:
					mtransfile.setrecvstatus(2);
					break;
				case PacketData.RECEIVEEXIT:
					mtransfile.setrecvstatus(3);
					mUtilsShowView.close_view();
					allow_recevice = false;
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * compress_press is the simulated percent, compress_name the label that is shown, and
	 * delay_time the gap in ms between two ticks.
	 */
	private int compress_press = 0;
	private String compress_name;
	private int delay_time = 0;
	/**
	 * Progress tick that posts itself again each time. While compress_duration is nonzero the
	 * percent climbs to 99 and holds there. After success it climbs past 100, the label is
	 * dropped, and the tick keeps posting every second until a removeCallbacks stops it. The
	 * percent shown is capped at 100.
	 */
	private Runnable compress_fun = new Runnable(){
		public void run(){

			int progress = 0;
			if( compress_press > 100)
				progress = 100;
			else
				progress = compress_press;
			mUtilsShowView.showcompressingview( Picture_Video_Activity.this, compress_name, progress);
			if( compress_duration != 0 ){
				if( compress_press < 99 )
					compress_press++;
				mHandler.postDelayed(compress_fun, delay_time);
			}else{
				compress_press++;
				if( compress_press > 100 ){
					compress_name = null;
					mHandler.postDelayed(compress_fun, 1000);
				}else{
					mHandler.postDelayed(compress_fun, delay_time);
				}
			}
		}
	};
	/**
	 * SSID the activity was started for, read from the wifi_name extra in onCreate. The network
	 * checks accept any connected SSID that contains it, which also matches the quoted form that
	 * getSSID returns.
	 */
	private String wifi_name = "";
	/**
	 * Seed for allow_send, default_recevice and allow_recevice. Field initialisers run in textual
	 * order, so those fields copy its false at construction, and later changes to it do not reach
	 * them.
	 */
	private Boolean onRoume_mode = false;
	/**
	 * Watchdog posted by init_udp. While transfile reports a send connection status of 0, it stops
	 * client and server and calls init_udp again, which posts this Runnable again. It therefore
	 * retries every 5 s, or 2 s after a failed client start, as long as external storage is
	 * mounted. Any other status ends the retries and starts the receive poll one second later.
	 */
	private Runnable reset_udp = new Runnable(){
		public void run(){

			if( mtransfile.getsendconnstatus() == 0 ){
				Log.d("TRANSFILE","==stopclient = "+mtransfile.stopclient());
				Log.d("TRANSFILE","==stopserver = "+mtransfile.stopserver());

				init_udp();
			}else{
				mHandler.removeCallbacks( reset_udp );
				mHandler.removeCallbacks( getrecevie_status );
				mHandler.postDelayed( getrecevie_status, 1000);
			}
		}
	};
	private int DISCONNECTED_count = 0;
	/**
	 * Handles the activity's own refresh actions plus Wi-Fi and screen state. Losing Wi-Fi, or
	 * joining a network whose SSID does not contain wifi_name, schedules finish_fun five seconds
	 * later, and reconnecting to the expected SSID within that time cancels it. No timer is set
	 * while a dialog is showing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( UPDATA_IMAGE.equals( action )){
				get_image_info();
			}else if( UPDATA_VIDEO.equals( action )){
				get_video_info();
			}else if( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals( action )){
				NetworkInfo networkInfo = intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );
				if( networkInfo.getState().equals( NetworkInfo.State.DISCONNECTED )){
					Log.d("","NetworkInfo.State.DISCONNECTED");
					ConnectivityManager wifiManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
					NetworkInfo wifiNwkInfo = wifiManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
					if( !wifiNwkInfo.isConnected() ){
						if( dlg != null && dlg.isShowing()){
							return;
						}
						mHandler.removeCallbacks( finish_fun );
						mHandler.postDelayed( finish_fun, 5000);
					}
				}else if( networkInfo.getState().equals( NetworkInfo.State.CONNECTED )){
					Log.d("","NetworkInfo.State.CONNECTED");
					// A null SSID leaves any pending finish_fun as it is.
					String wifi_id_name = ((WifiManager)context.getSystemService( context.WIFI_SERVICE)).getConnectionInfo().getSSID();
					if( wifi_id_name == null ){
						Log.d("","NetworkInfo.State.CONNECTED=null");
						return;
					}
					Log.d("","NetworkInfo.State.CONNECTED="+wifi_id_name);
					if( wifi_id_name != null && wifi_id_name.contains( wifi_name )){
						Log.d("","NetworkInfo.State.CONNECTED=1");
						mHandler.removeCallbacks( finish_fun );
					}else{
						Log.d("","NetworkInfo.State.CONNECTED=2");
						if( dlg != null && dlg.isShowing()){
							return;
						}
						mHandler.removeCallbacks( finish_fun );
						mHandler.postDelayed( finish_fun, 5000);
					}
				}
			}else if( "activity_running_status".equals( action )){
				sendBroadcast( new Intent("picture_video_activity_running"));
			}else if( Intent.ACTION_SCREEN_OFF.equals( action )){
				en_recvice = false;
			}else if( Intent.ACTION_SCREEN_ON.equals( action )){
				if( !checkPasswordToUnLock() ){
					en_recvice = true;
				}
			}else if( Intent.ACTION_USER_PRESENT.equals( action )){
				en_recvice = true;
			}
		}
	};

	/**
	 * While false, an incoming request does not bring the activity to the front and
	 * start_find_snapp does nothing.
	 */
	private Boolean en_recvice = true;
	/**
	 * Runs five seconds after Wi-Fi was lost. It first checks the connection again and returns if
	 * Wi-Fi is back on the expected SSID. Otherwise it replaces any dialog with a disconnected
	 * notice and posts finish_fun_2, which closes the activity five seconds later if the button is
	 * not tapped.
	 */
	private Runnable finish_fun = new Runnable(){
		public void run(){

			ConnectivityManager wifiManager = (ConnectivityManager) Picture_Video_Activity.this.getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo wifiNwkInfo = wifiManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
			if( wifiNwkInfo.isConnected() ){
				String wifi_id_name = ((WifiManager)Picture_Video_Activity.this.getSystemService( Picture_Video_Activity.this.WIFI_SERVICE)).getConnectionInfo().getSSID();
				if( wifi_id_name != null && wifi_id_name.contains( wifi_name )){
					return;
				}
			}
			if( dlg != null ){
				dlg.dismiss();
				dlg = null;
			}
			LayoutInflater factory = LayoutInflater.from( Picture_Video_Activity.this );
			final View textEntryView = factory.inflate( R.layout.scan_no_result_layout, null );
			TextView mTextfinish = textEntryView.findViewById( R.id.text_view );
			mTextfinish.setText( getResources().getString( R.string.disconnected_title ));
			ImageView to_settings = textEntryView.findViewById( R.id.to_settings );
			to_settings.setOnClickListener(new OnClickListener() {
				public void onClick( View v ) {
					dlg.dismiss();
					start_find_snapp();
					finish();
				}
			});
			dlg = new Dialog( Picture_Video_Activity.this, R.style.dialog );
			dlg.setContentView(textEntryView);
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
					// The back key is consumed, so the notice closes only through its button or
					// through the timer.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			dlg.show();
			mHandler.postDelayed( finish_fun_2, 5000);
		}
	};

	/**
	 * Closes the disconnected notice, opens the search screen when start_find_snapp allows it, and
	 * finishes; onDestroy removes it if the activity ends first.
	 */
	private Runnable finish_fun_2 = new Runnable(){
		public void run(){
			dlg.dismiss();
			start_find_snapp();
			finish();
		}
	};
	/**
	 * True while this activity owns a send in progress; the error, refusal and finish statuses of
	 * the send poll are acted on only while it is set.
	 */
	private Boolean allow_send = onRoume_mode;
	/**
	 * finish_delay counts the polls that saw status 8 for the current file. no_change_time counts
	 * polls at 100 % on the last file, and getstatus_error_time counts failed getsendinfo reads;
	 * send_file_fun resets all three for each file.
	 */
	private int finish_delay = 0;
	private long last_transmit = 0;
	private int no_change_time = 0;
	private int getstatus_error_time = 0;
	/**
	 * Send poll, scheduled again every 200 ms unless a case returns. It reads transfile's send
	 * status. Statuses 3, 5, 6, 7, 9, 10 and 11 each end the send with their own message, but only
	 * while allow_send is set.
	 */
	private Runnable getsend_status = new Runnable(){
		public void run(){

			int sendstatus = mtransfile.getsendstatus();
			Log.d("","==getsendstatus="+sendstatus);
			switch(sendstatus){
				// Status 1 sets allow_send, so the statuses that follow are acted on.
				case 1:
					allow_send = true;
					break;
				case 3:
				case 5:
				case 6:
					if( !allow_send ){
						break;
					}
					send_error_fun( res.getString( R.string.send_information_error_title ));
					return;
				case 4:
					if( allow_send ){
						Log.d("","=====transmit=3333ff");
					}else{
						break;
					}
					if( send_file_path == null ){
						 break;
					}
					// getsendinfo fills a 304-byte buffer. Bytes 280 to 283 hold the total size
					// and bytes 284 to 287 the sent size, both little-endian. With a total of
					// 2,000,000 and 500,000 sent, the view shows 25 %.
					byte[] message = new byte[ 304 ];
					int result = mtransfile.getsendinfo( message );
					if( result >= 0 ){
						byte[] sendsize = new byte[4];
						System.arraycopy( message, 280, sendsize, 0, 4 );
						byte[] ssize = new byte[4];
						System.arraycopy( message, 284, ssize, 0, 4 );
						Log.d("","=====transmit="+byte2int( ssize )+",fsize="+byte2int( sendsize ));
						mUtilsShowView.showchuangsongview( send_file_path.substring(send_file_path.lastIndexOf("/")+1 ),0,Math.abs(byte2int( ssize )*100/byte2int( sendsize ))+" %", Picture_Video_Activity.this );
						// send_index already points past the file in flight, so this branch runs
						// only for the last file of the batch. If that file stays at 100 % for
						// more than 75 polls, about 15 seconds, the batch counts as delivered
						// without a status 8.
						if( send_index >= send_path.size() ){
							if( Math.abs( byte2int( ssize )*100/byte2int( sendsize )) != 100 ){
								no_change_time = 0;
								Log.d("","=====transmit=1111ff");
							}else{
								Log.d("","=====transmit=2222ff");
								no_change_time++;
								if( no_change_time > 75 ){
									mHandler.removeCallbacks( getsend_status );
									mUtilsShowView.close_view();
									if( send_path != null ){
										send_path.clear();
									}
									send_path = null;
									send_file_path = null;
									if( !ppt_GridView.isShown() ){
										file_MyGridViewAdapter.clear_select();
									}else{
										boo_slide_MyGridViewAdapter.clear_select();
									}
									mUtilsShowView.showinformationview( res.getString( R.string.send_information_success_title ), Picture_Video_Activity.this );
									mtransfile.setsendabort();
									allow_send = false;
									return;
								}
							}
						}
						// Any successful read resets the failure count; more than 200 failed reads
						// in a row, about 40 seconds, end the send with an error.
						getstatus_error_time = 0;
					}else{
						getstatus_error_time++;
						if( getstatus_error_time > 200 ){
							send_error_fun( res.getString( R.string.send_information_error_title ));
						}
					}
					break;
				case 7:
					if( !allow_send ){
						break;
					}
					send_error_fun( res.getString( R.string.send_information_refuse_title ));
					return;
				// Status 8 is handled as the end of the current file. It is acted on only from the
				// second poll that sees it. Then the poll either starts the next file or, after
				// the last one, clears the selection and reports success.
				case 8:
					if( allow_send ){

					}else{
						break;
					}
					finish_delay++;
					if( finish_delay < 2 ){
						break;
					}
					mHandler.removeCallbacks( getsend_status );
					// send_index below the batch size means more files remain; the view first
					// shows 100 % for the file that just finished.
					if( send_index < send_path.size() ){
						mUtilsShowView.showchuangsongview( send_file_path.substring(send_file_path.lastIndexOf("/")+1 ),0,"100 %", Picture_Video_Activity.this );
						send_file_fun();
					}else{
						mUtilsShowView.close_view();
						if( send_path != null ){
							send_path.clear();
						}
						send_path = null;
						send_file_path = null;
						if( !ppt_GridView.isShown() ){
							file_MyGridViewAdapter.clear_select();
						}else{
							boo_slide_MyGridViewAdapter.clear_select();
						}
						mUtilsShowView.showinformationview( res.getString( R.string.send_information_success_title ), Picture_Video_Activity.this );
					}
					allow_send = false;
					return;
				case 9:
					if( !allow_send ){
						break;
					}
					send_error_fun( res.getString( R.string.not_enough_storage_space_title ));
					return;
				case 10:
					if( !allow_send ){
						break;
					}
					send_error_fun( res.getString( R.string.the_request_timeout_title ));
					return;
				case 11:
					if( !allow_send ){
						break;
					}
					send_error_fun( res.getString( R.string.transfer_data_timeout_title ));
					return;
				default:
					break;
			}
			mHandler.removeCallbacks( getsend_status );
			mHandler.postDelayed( getsend_status, 200);
		}
	};

	/**
	 * While true, the receive poll accepts a new request without asking. It is set while a batch
	 * is arriving and for three seconds after a receive error or timeout, when clear_default
	 * resets it. It is cleared at once after the last file of a batch.
	 */
	private Boolean default_recevice = onRoume_mode;
	private Runnable clear_default = new Runnable(){
		public void run(){
			default_recevice = false;
		}
	};

	/**
	 * True while a receive has been accepted or is waiting for the user's answer; the progress,
	 * timeout and error cases are ignored while it is false.
	 */
	private Boolean allow_recevice = onRoume_mode;
	/**
	 * recevie_name is the file arriving now. index_recevie and total_recevie are its zero-based
	 * index and the file count of the batch. last_recevice and no_recevice track stalls,
	 * error_recevice counts failed info reads, and recevice_list collects finished paths for
	 * updata_file.
	 */
	private String recevie_name = null;
	private int total_recevie = 0;
	private int index_recevie = 0;
	private long last_recevice = 0;
	private int no_recevice = 0;
	private int error_recevice = 0;
	private ArrayList<String> recevice_list = new ArrayList<String>();
	/**
	 * Receive poll. It is scheduled again every 100 ms on every run, started by reset_udp and
	 * removed in onDestroy, and it reads transfile's receive status to step through the request,
	 * progress, finish and error cases.
	 */
	private Runnable getrecevie_status = new Runnable(){
		public void run(){

			int recevestatus = mtransfile.getrecvstatus();
			Log.d("","==recvstatus="+recevestatus);
			switch(recevestatus){
				// Status 1 is handled as a pending request. While this device is sending, the
				// request is turned down by setting status 3. Otherwise a name left from the
				// previous transfer is queued for the media scan, and the request is accepted,
				// shown for confirmation, or used to bring the activity to the front.
				case 1:
					last_recevice = 0;
					no_recevice = 0;
					error_recevice = 0;
					if( send_path != null && send_path.size() > 0 ){
						mtransfile.setrecvstatus(3);
					}else{
						mHandler.removeCallbacks( close_showview );
						if( recevie_name != null ){
							recevice_list.add( loadPath+recevie_name );
							recevie_name = null;
						}
						// In the foreground, the file name is read from MAXFNLEN bytes at offset
						// 24 of a 176-byte info buffer and shown for confirmation. In the
						// background, unless the screen is off or locked, the activity is brought
						// to the front, and a later poll then asks in the foreground.
						if( resume_mode ){
							if( default_recevice ){
								mtransfile.setrecvstatus(2);
								allow_recevice = true;
							}
							if( !allow_recevice ){
								byte[] message = new byte[ 176 ];
								int result = mtransfile.getrecvinfo( message );
								if( result >= 0 ){
									byte[] filename = new byte[PacketData.MAXFNLEN];
									System.arraycopy(message, 24, filename, 0, PacketData.MAXFNLEN );
									mUtilsShowView.showfasongquerenview( byteToString( filename ), 1, Picture_Video_Activity.this );
									allow_recevice = true;
								}
							}
						}else{
							if( default_recevice ){
								mtransfile.setrecvstatus(2);
								allow_recevice = true;
							}
							if( !allow_recevice && en_recvice ){
								sendBroadcast( new Intent("receive receives the request" ));
								Intent intent = new Intent( Picture_Video_Activity.this, Picture_Video_Activity.class);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
								getApplication().startActivity( intent );
							}
						}
					}
					break;
				// Progress: bytes 152, 156, 164 and 168 of the info buffer give the total size,
				// the received size, the file index and the file count. Receiving keeps
				// default_recevice set so the next file of the batch is accepted without asking.
				case 4:
					if( !allow_recevice ){
						break;
					}
					mHandler.removeCallbacks( clear_default );
					mHandler.removeCallbacks( updata_file );
					default_recevice = true;
					byte[] message = new byte[ 176 ];
					int result = mtransfile.getrecvinfo( message );
					if( result >= 0 ){
						byte[] filename = new byte[PacketData.MAXFNLEN];
						System.arraycopy(message, 24, filename, 0, PacketData.MAXFNLEN );
						byte[] fsize = new byte[4];
						System.arraycopy(message, 152, fsize, 0, 4 );
						byte[] ssize = new byte[4];
						System.arraycopy(message, 156, ssize, 0, 4 );
						byte[] index = new byte[4];
						System.arraycopy(message, 164, index, 0, 4 );
						byte[] file_count = new byte[4];
						System.arraycopy(message, 168, file_count, 0, 4 );
						index_recevie = (int)byte2int( index );
						total_recevie = (int)byte2int( file_count );
						recevie_name = byteToString( filename );
						mUtilsShowView.showchuangsongview( recevie_name, 1, Math.abs( byte2int( ssize )*100/byte2int( fsize ))+"\t%", Picture_Video_Activity.this );
						// A received size that stays the same for 900 polls, about 90 seconds, or
						// 900 failed reads in a row, counts as a failed receive. The view shows an
						// error, and the files already finished are scanned 1.5 s later.
						if( last_recevice != byte2int( ssize )){
							last_recevice = byte2int( ssize );
							no_recevice = 0;
						}else{
							no_recevice++;
							if( no_recevice >= 900 ){
								mUtilsShowView.showinformationview( res.getString( R.string.receive_information_error_title ), Picture_Video_Activity.this );
								allow_recevice = false;
								recevie_name = null;
								mHandler.removeCallbacks( clear_default );
								default_recevice = true;
								mHandler.postDelayed( clear_default, 3000);
								mHandler.removeCallbacks( updata_file );
								mHandler.postDelayed( updata_file, 1500);
							}
						}
						error_recevice = 0;
					}else{
						error_recevice++;
						if( error_recevice >= 900 ){
							mUtilsShowView.showinformationview( res.getString( R.string.receive_information_error_title ), Picture_Video_Activity.this );
							allow_recevice = false;
							recevie_name = null;
							mHandler.removeCallbacks( clear_default );
							default_recevice = true;
							mHandler.postDelayed( clear_default, 3000);
							mHandler.removeCallbacks( updata_file );
							mHandler.postDelayed( updata_file, 1500);
						}
					}
					break;
				// Status 8 ends a file. When the receive was accepted, the file is queued, and for
				// the last file of the batch success is shown and the media scan runs one second
				// later. When it was not accepted, the poll counts the wait between files of an
				// unfinished batch and gives up after 600 polls, about 60 seconds.
				case 8:
					if( !allow_recevice ){
						if( index_recevie+1 < total_recevie ){
							no_recevice++;
						}else{
							no_recevice = 0;
						}
						if( no_recevice >= 600 ){
							mUtilsShowView.showinformationview( res.getString( R.string.receive_information_error_title ), Picture_Video_Activity.this );
							mHandler.removeCallbacks( close_showview );
							mHandler.postDelayed( close_showview, 3000);

							mHandler.removeCallbacks( updata_file );
							mHandler.postDelayed( updata_file, 1000);
							mHandler.removeCallbacks( clear_default );
							default_recevice = true;
							mHandler.postDelayed( clear_default, 3000);
						}
					}else{
						mUtilsShowView.showchuangsongview( recevie_name, 1, "100\t%", Picture_Video_Activity.this );
						recevice_list.add( loadPath+recevie_name );
						recevie_name = null;
						if( index_recevie+1 >= total_recevie ){
							mUtilsShowView.showinformationview( res.getString( R.string.receive_information_success_title ), Picture_Video_Activity.this );
							mHandler.removeCallbacks( close_showview );
							mHandler.postDelayed( close_showview, 3000);

							mHandler.removeCallbacks( updata_file );
							mHandler.postDelayed( updata_file, 1000);
							mHandler.removeCallbacks( clear_default );
							default_recevice = false;
						}
						allow_recevice = false;
					}
					break;
				// Status 11 and statuses 3, 5 and 6 end an accepted receive with a message. They
				// keep automatic acceptance on for three seconds and scan the finished files 1.5 s
				// later.
				case 11:
					if( allow_recevice ){
						mUtilsShowView.showinformationview( res.getString( R.string.receive_information_timeout_title ), Picture_Video_Activity.this );
						allow_recevice = false;
						mHandler.removeCallbacks( clear_default );
						default_recevice = true;
						mHandler.postDelayed( clear_default, 3000);
						mHandler.removeCallbacks( updata_file );
						mHandler.postDelayed( updata_file, 1500);
						recevie_name = null;
					}
					break;
				// Unlike the other error cases, status 10 leaves default_recevice as it is, and
				// clear_default still resets it three seconds later.
				case 10:
					if( allow_recevice ){
						mUtilsShowView.showinformationview( res.getString( R.string.the_request_timeout_title ), Picture_Video_Activity.this );
						allow_recevice = false;
						mHandler.removeCallbacks( clear_default );
						mHandler.postDelayed( clear_default, 3000);
						mHandler.removeCallbacks( updata_file );
						mHandler.postDelayed( updata_file, 1500);
						recevie_name = null;
					}
					break;
				case 3:
				case 5:
				case 6:
					if( allow_recevice ){
						mUtilsShowView.showinformationview( res.getString( R.string.receive_information_error_title ), Picture_Video_Activity.this );
						allow_recevice = false;
						recevie_name = null;
						mHandler.removeCallbacks( clear_default );
						default_recevice = true;
						mHandler.postDelayed( clear_default, 3000);
						mHandler.removeCallbacks( updata_file );
						mHandler.postDelayed( updata_file, 1500);
					}
					break;
			}
			mHandler.postDelayed( getrecevie_status, 100 );
		}
	};

	/**
	 * Publishes received files. On KitKat and later each path gets a media scanner request;
	 * earlier versions get a media mounted broadcast for the download folder. Each path is also
	 * merged into the in-memory lists by addfiletolist before both grids are told to refresh.
	 */
	private Runnable updata_file = new Runnable(){
		public void run(){
			if( recevice_list.size() <= 0 ){
				return;
			}
			for( int i=0; i<recevice_list.size(); i++ ){
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + recevice_list.get( i ))));
				}else{
					File file = new File( loadPath );
					Uri uri = BitmapUtilities.getFileUrl( file, mContext );
					// Every version below KitKat is also below N, so the Uri from getFileUrl is
					// always replaced by Uri.fromFile on this branch.
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						uri = Uri.fromFile(file);
					}
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
				}
				addfiletolist( recevice_list.get( i ));
			}
			recevice_list.clear();
			sendBroadcast( new Intent( UPDATA_IMAGE ));
			sendBroadcast( new Intent( UPDATA_VIDEO ));
		}
	};

	/**
	 * Posted three seconds after a receive ends, so the final message stays visible that long.
	 */
	private Runnable close_showview = new Runnable(){
		public void run(){
			mUtilsShowView.close_view();
		}
	};

	/**
	 * True between onResume and onStop. It decides whether an incoming request is confirmed on
	 * screen or brings the activity to the front, and whether start_find_snapp opens the search
	 * screen.
	 */
	private Boolean resume_mode = false;
	/**
	 * Dismisses the connection notice from onCreate five seconds after it appears, unless the user
	 * closed it first.
	 */
	private Runnable clear_dlg = new Runnable(){
		public void run(){
			if( dlg != null ){
				dlg.dismiss();
				dlg = null;
			}
		}
	};

	private Dialog dlg;
	/**
	 * Application context kept in a static field so the static set_select_path can show toasts; it
	 * is null until the first onCreate.
	 */
	private static Context mContext;
	/**
	 * Order matters here: init_view creates mUtilsShowView and res, which message_handler and both
	 * polls use, and it runs before init_udp starts the watchdog that leads to the polls.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate( savedInstanceState );
		setContentView(R.layout.activity_main);

		deleteFile( new File( loadPath + "/test" ));

		// select_path is static, so a selection left by an earlier instance is dropped here.
		select_path.clear();
		mContext = getApplicationContext();
		wifi_name = getIntent().getStringExtra("wifi_name");
		LayoutInflater factory = LayoutInflater.from( this );
		final View textEntryView = factory.inflate( R.layout.scan_no_result_layout, null );
		TextView mTextView_sure = textEntryView.findViewById( R.id.text_view );
		mTextView_sure.setText(getResources().getString( R.string.connected_device_name )+wifi_name+getResources().getString( R.string.share_file_title ));
		ImageView to_media_button = textEntryView.findViewById( R.id.to_settings );
		to_media_button.setOnClickListener(new OnClickListener() {
			public void onClick( View v ) {
				dlg.dismiss();
				mHandler.removeCallbacks( clear_dlg );
			}
		});
		dlg = new Dialog( this, R.style.dialog );
		dlg.setContentView(textEntryView);
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();

		mHandler.postDelayed( clear_dlg, 5000);
		init_broadcast();
		init_view();
		init_udp();

		if( ImageThread == null ){
			ImageThread = new ScanImageThread( getApplicationContext(), message_handler );
			ImageThread.start();
		}
		if( VideoThread == null ){
			VideoThread = new ScanVideoThread( getApplicationContext(), message_handler );
			VideoThread.start();
		}
		if( BooslideThread == null ){
			BooslideThread = new ScanBooSlideThread( getApplicationContext(), message_handler );
			BooslideThread.start();
		}
	}

	/**
	 * Binds the grids and layouts. The click handler of the folder grid opens a folder by
	 * rebuilding file_GridView from that folder's paths.
	 */
	private void init_view(){
		Delete_ppt_LinerLayout = findViewById( R.id.delete_ppt_layout );

		ppt_GridView = findViewById( R.id.ppt_file );

		mPhoto_video_layout = findViewById( R.id.photo_video_layout );
		floder_GridView = findViewById( R.id.gridview_floder );
		floder_GridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
				Log.d("TAG","OnItemClickListener="+position);

				if( show_floder_position == position ){
					return;
				}
				show_floder_position = position;
				if( show_photo ){
					// Paths whose files no longer exist are removed from the static FileInfo while
					// copying, and the i-- keeps the next path from being skipped. If none remain,
					// each scan is restarted unless its thread is still running, and the grid is
					// left as it is.
					if( position < image_info.size() ){

						file_list.clear();
						for( int i=0; i<image_info.get( position ).file_path.size(); i++ ){
							if( new File( image_info.get( position ).file_path.get( i )).exists() ){
								file_list.add( image_info.get( position ).file_path.get( i ));
							}else{
								image_info.get( position ).file_path.remove( i );
								i--;
							}
						}
						if( file_list.size() <= 0 ){
							if( ImageThread == null ){
								ImageThread = new ScanImageThread( Picture_Video_Activity.this, message_handler );
								ImageThread.start();
							}
							if( VideoThread == null ){
								VideoThread = new ScanVideoThread( Picture_Video_Activity.this, message_handler );
								VideoThread.start();
							}
							if( BooslideThread == null ){
								BooslideThread = new ScanBooSlideThread( Picture_Video_Activity.this, message_handler );
								BooslideThread.start();
							}
							return;
						}
						file_GridView.setAdapter(null);
						file_MyGridViewAdapter = null;
						file_MyGridViewAdapter = new MyGridViewAdapter_floder_file( getApplicationContext(), null, MyGridViewAdapter_floder_file.image_file_mode );
						file_GridView.setAdapter( file_MyGridViewAdapter );
						file_MyGridViewAdapter.set_data_change( file_list );
					}
				}else{
					if( position < video_info.size() ){

						file_list.clear();
						for( int i=0; i<video_info.get( position ).file_path.size(); i++ ){
							if( new File( video_info.get( position ).file_path.get( i )).exists() ){
								file_list.add( video_info.get( position ).file_path.get( i ));
							}else{
								video_info.get( position ).file_path.remove( i );
								i--;
							}
						}
						if( file_list.size() <= 0 ){
							if( ImageThread == null ){
								ImageThread = new ScanImageThread( Picture_Video_Activity.this, message_handler );
								ImageThread.start();
							}
							if( VideoThread == null ){
								VideoThread = new ScanVideoThread( Picture_Video_Activity.this, message_handler );
								VideoThread.start();
							}
							if( BooslideThread == null ){
								BooslideThread = new ScanBooSlideThread( Picture_Video_Activity.this, message_handler );
								BooslideThread.start();
							}
							return;
						}
						file_GridView.setAdapter(null);
						file_MyGridViewAdapter = null;
						file_MyGridViewAdapter = new MyGridViewAdapter_floder_file( getApplicationContext(), null, MyGridViewAdapter_floder_file.video_file_mode );
						file_GridView.setAdapter( file_MyGridViewAdapter );
						file_MyGridViewAdapter.set_data_change( file_list );
					}
				}
				floder_MyGridViewAdapter.set_floder_position( position );
			}
		});

		mUtilsShowView = new UtilsShowView( getApplicationContext(), message_handler, false );

		res = getResources();
	}

	/**
	 * Creates a new transfile and starts its server. When external storage is mounted, it makes
	 * sure the download folder exists and starts the client pointed at that folder. reset_udp is
	 * then posted 5 s after a client start that succeeds and 2 s after one that fails; with
	 * storage unmounted, nothing is scheduled.
	 */
	private void init_udp(){
		mtransfile = new transfile();
		int error = mtransfile.startserver();
		if( error == 0 ){
			// The device model serves as the user name for both sending and receiving.
			mtransfile.setsenduser( Build.MODEL );
			Log.d("TRANSFILE","==startserver=success");
		}else{
			Log.d("TRANSFILE","==startserver=fail="+error);
		}

		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED )){
			File file = new File( loadPath );
			if( !file.exists() ){
				file.mkdirs();
			}

			error = mtransfile.startclient();
			if( error == 0 ){
				mtransfile.setrecvfilepath( loadPath );
				mtransfile.setrecvuser( Build.MODEL );
				mHandler.postDelayed( reset_udp, 5000);
			}else{
				Log.d("TRANSFILE","==startclient=fail="+error);
				mHandler.postDelayed( reset_udp, 2000);
			}
		}
	}

	/**
	 * Rebuilds the slide grid from boo_slide_file, but only while that grid is visible; otherwise
	 * the new list waits until the ppt tab calls this again.
	 */
	private void get_booslide_info(){
		if( !ppt_GridView.isShown() ){
			return;
		}
		ppt_GridView.setAdapter(null);
		boo_slide_MyGridViewAdapter = null;
		boo_slide_MyGridViewAdapter = new MyGridViewAdapter_boo_slide( Picture_Video_Activity.this, null );
		ppt_GridView.setAdapter( boo_slide_MyGridViewAdapter );
		boo_slide_MyGridViewAdapter.set_data_change( boo_slide_file );
	}

	/**
	 * Rebuilds both grids in video mode, only while the photo and video layout is visible, the
	 * slides are hidden and the video tab is active. The folder grid gets the first path of each
	 * folder, and the file grid opens folder 0.
	 */
	private void get_video_info(){
		if( ppt_GridView.isShown() ){
			return;
		}
		if( !mPhoto_video_layout.isShown() ){
			return;
		}
		if( show_photo ){
			return;
		}

		if( floder_list != null ){
			floder_list.clear();
		}
		if( file_list != null ){
			file_list.clear();
		}

		floder_GridView.setAdapter(null);
		floder_MyGridViewAdapter = null;
		floder_MyGridViewAdapter = new MyGridViewAdapter_floder_file( getApplicationContext(), null, MyGridViewAdapter_floder_file.video_floder_mode );
		floder_GridView.setAdapter( floder_MyGridViewAdapter );

		file_GridView = findViewById( R.id.gridview_file );
		file_MyGridViewAdapter = new MyGridViewAdapter_floder_file( getApplicationContext(), null, MyGridViewAdapter_floder_file.video_file_mode );
		file_GridView.setAdapter( file_MyGridViewAdapter );

		if( video_info.size() > 0 ){
			if( file_list == null ){
				file_list = new ArrayList<String>();
			}
			for( int i=0; i<video_info.get( 0 ).file_path.size(); i++ ){
				file_list.add( video_info.get( 0 ).file_path.get( i ));
			}

			if( floder_list == null ){
				floder_list = new ArrayList<String>();
			}
			for( int i=0; i<video_info.size(); i++ ){
				// Each folder from the scan must hold at least one path, since its first path
				// stands for it in the folder grid.
				floder_list.add( video_info.get( i ).file_path.get( 0 ));
			}
		}

		floder_MyGridViewAdapter.set_data_change( floder_list );
		floder_MyGridViewAdapter.notifyDataSetChanged();
		file_MyGridViewAdapter.set_data_change( file_list );
		show_floder_position = 0;
	}

	/**
	 * Image counterpart of get_video_info, gated on the photo tab instead.
	 */
	private void get_image_info() {
		if( ppt_GridView.isShown() ){
			return;
		}
		if( !mPhoto_video_layout.isShown() ){
			return;
		}
		if( !show_photo ){
			return;
		}

		if( floder_list != null ){
			floder_list.clear();
		}
		if( file_list != null ){
			file_list.clear();
		}

		floder_GridView.setAdapter(null);
		floder_MyGridViewAdapter = null;
		floder_MyGridViewAdapter = new MyGridViewAdapter_floder_file( getApplicationContext(), null, MyGridViewAdapter_floder_file.image_floder_mode );
		floder_GridView.setAdapter( floder_MyGridViewAdapter );

		file_GridView = findViewById( R.id.gridview_file );
		file_MyGridViewAdapter = new MyGridViewAdapter_floder_file( getApplicationContext(), null, MyGridViewAdapter_floder_file.image_file_mode );
		file_GridView.setAdapter( file_MyGridViewAdapter );

		if( image_info.size() > 0 ){
			if( file_list == null ){
				file_list = new ArrayList<String>();
			}
			for( int i=0; i<image_info.get( 0 ).file_path.size(); i++ ){
				file_list.add( image_info.get( 0 ).file_path.get( i ));
			}

			if( floder_list == null ){
				floder_list = new ArrayList<String>();
			}
			for( int i=0; i<image_info.size(); i++ ){
				floder_list.add( image_info.get( i ).file_path.get( 0 ));
			}
		}

		floder_MyGridViewAdapter.set_data_change( floder_list );
		floder_MyGridViewAdapter.notifyDataSetChanged();
		file_MyGridViewAdapter.set_data_change( file_list );
		show_floder_position = 0;
	}

	/**
	 * Registers mReceiver for the activity's own refresh actions, Wi-Fi state, screen events and
	 * the running-status query. The priority matters only for ordered broadcasts, and onDestroy
	 * unregisters the receiver.
	 */
	private void init_broadcast(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( UPDATA_IMAGE );
		intentFilter.addAction( UPDATA_VIDEO );
		intentFilter.addAction( WifiManager.NETWORK_STATE_CHANGED_ACTION );
		intentFilter.addAction( Intent.ACTION_SCREEN_ON );
		intentFilter.addAction( Intent.ACTION_SCREEN_OFF );
		intentFilter.addAction( Intent.ACTION_USER_PRESENT );
		intentFilter.addAction( "activity_running_status" );
		intentFilter.setPriority(1000);
		registerReceiver( mReceiver, intentFilter );
	}

	/**
	 * True while the keyguard restricts input, which is how a screen that is on but still locked
	 * is told apart.
	 */
	private boolean checkPasswordToUnLock(){
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService( Context.KEYGUARD_SERVICE );
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Handles the tab, send, delete and exit buttons by view id.
	 */
	public void onClick( View view ) {
		switch( view.getId() ) {
			case R.id.chuangsong:
				// A non-empty send_path means a batch is in flight, so a second tap does nothing.
				if (send_path != null && send_path.size() > 0 ){
					return;
				}
				if( select_path.size() <= 0 ){
					Toast.makeText( Picture_Video_Activity.this, res.getString( R.string.no_files_select_title ), Toast.LENGTH_LONG ).show();
					break;
				}

				// The selection is copied into send_path and then cleared, so the grid selection
				// and the batch are separate from here on.
				if( send_path == null ){
					send_path = new ArrayList<String>();
				}
				send_path.clear();
				for( int i=0; i<select_path.size(); i++ ){
					send_path.add( select_path.get( i ));
				}
				select_path.clear();

				// With no send connection the batch is dropped, transfile is restarted and an
				// error is shown.
				if( mtransfile.getsendconnstatus() == 0 ){
					if( send_path != null ){
						send_path.clear();
					}
					send_path = null;
					send_file_path = null;
					if( !ppt_GridView.isShown() ){
						file_MyGridViewAdapter.clear_select();
					}else{
						boo_slide_MyGridViewAdapter.clear_select();
					}
					Log.d("TRANSFILE","==stopclient = "+mtransfile.stopclient());
					Log.d("TRANSFILE","==stopserver = "+mtransfile.stopserver());
					init_udp();
					send_error_fun( res.getString( R.string.send_information_error_title ));
					break;
				}

				// Slide files are sent as they are. Zero-length ones are removed from the batch,
				// with i-- keeping the index right, and the rest are summed into file_size. Videos
				// go to VideoFileDealThread and any other files to LessenImageThread; both threads
				// get message_handler, whose cases 3 and 5 start a send from a path list in
				// msg.obj.
				if( send_path.get( 0 ).endsWith( ".extension" ) || send_path.get( 0 ).endsWith( ".ssfs" ) || send_path.get( 0 ).endsWith( ".asfx" ) ){
					file_size = 0;
					for( int i=0; i<send_path.size(); i++ ){
						try {
							String send_path_item = send_path.get( i );
							long flen = getFileSize( new File( send_path_item ));
							if( flen == 0 ){
								send_path.remove( i );
								i--;
							}else{
								file_size += flen;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// If every slide was empty, send_file_fun finds an empty list and only clears
					// the batch.
					mUtilsShowView.showwaitconfirmationview( Picture_Video_Activity.this );
					allow_send = true;
					send_index = 0;
					send_file_fun();
					break;
				}else if( send_path.get( 0 ).endsWith( ".MP4" ) || send_path.get( 0 ).endsWith( ".mp4" ) || send_path.get( 0 ).endsWith( ".MOV" ) || send_path.get( 0 ).endsWith( ".mov" )){
					mVideoFileDealThread = null;
					mVideoFileDealThread = new VideoFileDealThread( Picture_Video_Activity.this, message_handler, send_path );
					mVideoFileDealThread.start();
					break;
				}
				// Only one image thread at a time; a tap while one exists is ignored.
				if( mLessenImageThread != null ){
					break;
				}
				mLessenImageThread = new LessenImageThread( getApplicationContext(), message_handler, send_path );
				mLessenImageThread.start();
				break;
			// Deleting applies only when the selection holds slide files. The confirm button
			// deletes every selected file, clears the selection and rescans the slides.
			case R.id.delete_ppt:
				if( select_path.size() <= 0 ){
					break;
				}
				if( !select_path.get( 0 ).endsWith( ".extension" ) && !select_path.get( 0 ).endsWith( ".ssfs" ) && !select_path.get( 0 ).endsWith( ".asfx" )){
					break;
				}

				if( dlg != null ){
					dlg.dismiss();
					dlg = null;
				}
				LayoutInflater factory = LayoutInflater.from( Picture_Video_Activity.this );
				final View textEntryView = factory.inflate( R.layout.delete_layout, null );

				ImageView quit_button = textEntryView.findViewById( R.id.quit_ok );
				quit_button.setOnClickListener(new OnClickListener() {
					public void onClick( View v ) {
						for( int i=0; i<select_path.size(); i++ ){
							File file = new File( select_path.get( i ));
							file.delete();
						}
						select_path.clear();
						if( dlg != null ){
							dlg.dismiss();
						}
						if( BooslideThread == null ){
							BooslideThread = new ScanBooSlideThread( Picture_Video_Activity.this, message_handler );
							BooslideThread.start();
						}
					}
				});
				ImageView no_button = textEntryView.findViewById( R.id.quit_no );
				no_button.setOnClickListener(new OnClickListener() {
					public void onClick( View v ) {
						if( dlg != null ){
							dlg.dismiss();
						}
					}
				});
				dlg = new Dialog( Picture_Video_Activity.this, R.style.dialog );
				dlg.setContentView(textEntryView);
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
				break;
			case R.id.exit_xuanzhe:
				exit_fun();
				break;
			// If the slide grid was visible, the image grid is always rebuilt. Otherwise it is
			// rebuilt only when switching from videos or when an adapter is missing, so a repeated
			// tap keeps the current folder open.
			case R.id.photo:
				mPhoto_video_layout.setVisibility( View.VISIBLE );
				Delete_ppt_LinerLayout.setVisibility( View.GONE );
				if( !ppt_GridView.isShown() ){
					ppt_GridView.setVisibility( View.GONE );
					if( !show_photo || floder_MyGridViewAdapter == null || file_MyGridViewAdapter == null ){
						show_photo = true;
						get_image_info();
					}
				}else{
					ppt_GridView.setVisibility( View.GONE );
					show_photo = true;
					get_image_info();
				}
				break;
			// With no videos found, a notice appears instead of the tab switch.
			case R.id.media:
				if( video_info.size() <= 0 ){
					LayoutInflater factory_no_video = LayoutInflater.from( Picture_Video_Activity.this );
					final View textEntryView_no_video = factory_no_video.inflate( R.layout.scan_no_result_layout, null );
					TextView mTextView_sure = textEntryView_no_video.findViewById( R.id.text_view );
					mTextView_sure.setText( res.getString( R.string.no_video_title ));
					ImageView to_media_button = textEntryView_no_video.findViewById( R.id.to_settings );
					to_media_button.setOnClickListener(new OnClickListener() {
						public void onClick( View v ) {
							dlg.dismiss();
						}
					});
					if( dlg != null ){
						dlg.dismiss();
						dlg = null;
					}
					dlg = new Dialog( Picture_Video_Activity.this, R.style.dialog );
					dlg.setContentView(textEntryView_no_video);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
					break;
				}
				mPhoto_video_layout.setVisibility( View.VISIBLE );
				Delete_ppt_LinerLayout.setVisibility( View.GONE );
				if( !ppt_GridView.isShown() ){
					ppt_GridView.setVisibility( View.GONE );
					if( show_photo || floder_MyGridViewAdapter == null || file_MyGridViewAdapter == null ){
						show_photo = false;
						get_video_info();
					}
				}else{
					ppt_GridView.setVisibility( View.GONE );
					show_photo = false;
					get_video_info();
				}
				break;
			// Swaps the photo and video layout for the slide grid and its delete bar; a tap while
			// the slide grid is shown does nothing.
			case R.id.ppt:
				if( ppt_GridView.isShown() ){
					break;
				}
				mPhoto_video_layout.setVisibility( View.GONE );
				Delete_ppt_LinerLayout.setVisibility( View.VISIBLE );
				ppt_GridView.setVisibility( View.VISIBLE );
				get_booslide_info();
				break;
		}
	}

	/**
	 * Common end of a failed send. It closes the view, drops the batch and the grid selection,
	 * stops the send poll and shows error_str.
	 */
	private void send_error_fun( String error_str ) {
		mUtilsShowView.close_view();
		allow_send = false;
		if( send_path != null ){
			send_path.clear();
		}
		send_path = null;
		send_file_path = null;
		if( !ppt_GridView.isShown() ){
			file_MyGridViewAdapter.clear_select();
		}else{
			boo_slide_MyGridViewAdapter.clear_select();
		}
		mHandler.removeCallbacks( getsend_status );
		mUtilsShowView.showinformationview( error_str, Picture_Video_Activity.this );
	}

	/**
	 * Merges one received path into the in-memory lists without a full rescan. A slide file only
	 * triggers a slide scan if none is running. Other paths go into a new FileInfo for the
	 * download folder; the existing entry for that folder, matched by floder_path, has its paths
	 * copied in and is removed, and the new entry replaces video_info or image_info at the head of
	 * a fresh list.
	 */
	private void addfiletolist( String path ) {
		if( path.endsWith( ".extension" ) || path.endsWith( ".ssfs" ) || path.endsWith( ".asfx" ) ){
			if( BooslideThread == null ){
				BooslideThread = new ScanBooSlideThread( getApplicationContext(), message_handler );
				BooslideThread.start();
				get_booslide_info();
			}
			return;
		}

		FileInfo new_file_info = new FileInfo();
		new_file_info.file_path.add( path );
		// floder_path has no trailing slash, unlike loadPath, so it matches only scanned entries
		// stored in that form.
		new_file_info.floder_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/KurioSNAP";

		List<FileInfo> sun_info = new ArrayList<FileInfo>();

		int i = 0;
		if( path != null && ( path.endsWith( ".MP4" ) || path.endsWith( ".mp4" ) || path.endsWith( ".MOV" ) || path.endsWith( ".mov" ))){
			for( i=0; i<video_info.size(); i++ ){
				FileInfo floder_info = video_info.get( i );
				if( new_file_info.floder_path.equals( floder_info.floder_path )){
					for( int h=0; h<floder_info.file_path.size(); h++ ){
						// When the received path is already listed, a numbered name is derived
						// instead. For /dir/a~2.jpg the extension is jpg and temp_path is
						// /dir/a~2; its tail 2 is all digits, so temp_path becomes /dir/a. The
						// loop then tries /dir/a~1.jpg, /dir/a~2.jpg and so on.
						if( path.equals( floder_info.file_path.get( h ))){
							String name = floder_info.file_path.get( h ).substring(floder_info.file_path.get( h ).lastIndexOf(".")+1);
							String temp_path = path.substring(0, path.lastIndexOf("."));
							String temp = temp_path.substring(temp_path.lastIndexOf("~")+1);
							boolean is_digit = true;
							if( temp!=null){
								char[] chars = temp.toCharArray();
								for( int j=0; j<temp.length(); j++){
									if( !Character.isDigit(chars[j]) ){
										is_digit = false;
										break;
									}
								}
								// Strip an existing "~N" suffix before numbering again
								if( is_digit )
									temp_path = temp_path.substring( 0, temp_path.lastIndexOf("~"));
							}
							// m walks the folder's paths. A hit raises no and restarts m at 0;
							// reaching the end without a hit means the candidate is unused, so it
							// is added and handed to the media scanner.
							int m = 0, no = 1;
							while ( m < floder_info.file_path.size() ){
								path = temp_path+"~"+no+"."+name;
								if( path.equals( floder_info.file_path.get( m++ ))){
									no++;
									m = 0;
								}
								if( m >= floder_info.file_path.size() ){
									new_file_info.file_path.add( path );
									if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
										sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
									}else{
										File file = new File( loadPath );
										Uri uri = BitmapUtilities.getFileUrl( file, mContext );
										if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
											uri = Uri.fromFile(file);
										}
										sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
									}
									break;
								}
							}
						}else{
							new_file_info.file_path.add( floder_info.file_path.get( h ));
						}
					}
					video_info.remove( i );
					break;
				}
			}

			// The new entry goes first, so the download folder appears as folder 0 in the grid.
			sun_info.add( new_file_info );
			for( i=0; i<video_info.size(); i++ ){
				sun_info.add( video_info.get( i ));
			}

			video_info.clear();
			video_info = sun_info;
		}else{
			// The same merge for images and for any other path that is neither a video nor a slide
			// file.
			for( i=0; i<image_info.size(); i++ ){
				FileInfo floder_info = image_info.get( i );
				if( new_file_info.floder_path.equals( floder_info.floder_path )){
					for( int h=0; h<floder_info.file_path.size(); h++ ){
						if( path.equals( floder_info.file_path.get( h ))){
							String name = floder_info.file_path.get( h ).substring(floder_info.file_path.get( h ).lastIndexOf(".")+1);
							String temp_path = path.substring(0, path.lastIndexOf("."));
							String temp = temp_path.substring(temp_path.lastIndexOf("~")+1);
							boolean is_digit = true;
							if( temp!=null){
								char[] chars = temp.toCharArray();
								for( int j=0; j<temp.length(); j++){
									if( !Character.isDigit(chars[j]) ){
										is_digit = false;
										break;
									}
								}
								if( is_digit )
									temp_path = temp_path.substring( 0, temp_path.lastIndexOf("~"));
							}
							int m = 0, no = 1;
							while ( m < floder_info.file_path.size() ){
								path = temp_path+"~"+no+"."+name;
								if( path.equals( floder_info.file_path.get( m++ ))){
									no++;
									m = 0;
								}
								if( m >= floder_info.file_path.size() ){
									new_file_info.file_path.add( path );
									if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
										sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
									}else{
										File file = new File( loadPath );
										Uri uri = BitmapUtilities.getFileUrl( file, mContext );
										if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
											uri = Uri.fromFile(file);
										}
										sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
									}
									break;
								}
							}
						}else{
							new_file_info.file_path.add( floder_info.file_path.get( h ));
						}
					}
					image_info.remove( i );
					break;
				}
			}

			sun_info.add( new_file_info );
			for( i=0; i<image_info.size(); i++ ){
				sun_info.add( image_info.get( i ));
			}

			image_info.clear();
			image_info = sun_info;
		}
	}

	// Converts a zero-padded byte buffer to a string, dropping the trailing zeros
	private String byteToString( byte[] message ) {
		int i = message.length -1;
		while( i >= 0 && message[i] == 0 )
			i--;
		// Decoding uses the platform default charset, and zero bytes before the last non-zero byte
		// stay in the string.
		byte[] big_bytes =  new byte[ i+1 ];
		System.arraycopy(message, 0, big_bytes, 0, i+1 );
		return new String( big_bytes );
	}

	/**
	 * Starts the file at send_index, giving transfile the path, the model, the index, the batch
	 * length and the total byte count. On success the send poll starts and send_index moves on to
	 * the next file; on failure the batch is dropped and the send aborted. With send_index already
	 * past the end it does nothing.
	 */
	private void send_file_fun() {
		// Per-file counters are reset so the stall and error counts of one file do not carry into
		// the next.
		last_transmit = 0;
		no_change_time = 0;
		getstatus_error_time = 0;
		if( send_path.size() <= 0 ){
			if( send_path != null ){
				send_path.clear();
			}
			send_path = null;
			send_file_path = null;
			if( !ppt_GridView.isShown() ){
				file_MyGridViewAdapter.clear_select();
			}else{
				boo_slide_MyGridViewAdapter.clear_select();
			}
			return;
		}
		if( send_index >= send_path.size() ){
			return;
		}
		send_file_path = send_path.get( send_index );
		finish_delay = 0;
		int error = mtransfile.sendfile( send_file_path, Build.MODEL, send_index, send_path.size(), file_size );
		if( error == 0 ){
			allow_send = true;
			mHandler.removeCallbacks( getsend_status );
			mHandler.postDelayed( getsend_status, 200);
			send_index++;
		}else{
			mUtilsShowView.showinformationview( res.getString( R.string.send_information_error_title ), Picture_Video_Activity.this );
			if( send_path != null ){
				send_path.clear();
			}
			send_path = null;
			send_file_path = null;
			if( !ppt_GridView.isShown() ){
				file_MyGridViewAdapter.clear_select();
			}else{
				boo_slide_MyGridViewAdapter.clear_select();
			}
			mtransfile.setsendabort();
		}
	}

	/**
	 * Returns the byte count that FileInputStream.available() reports for the freshly opened file,
	 * as an int widened to long. A missing file gives 0, and a file that cannot be opened throws.
	 */
	public static long getFileSize( File f ) throws Exception {
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			try {
				size = fis.available();
			} finally {
				fis.close();
			}
		}
		return size;
	}

	/**
	 * Picks the unit by powers of 1024 and formats with two decimals: 500 gives 500.00B, 1536
	 * gives 1.50KB and 3,145,728 gives 3.00MB. Zero has its own branch and gives 0B.
	 */
	public static String FormetFileSize( long fileS ) {
		DecimalFormat df = new DecimalFormat( "#.00" );
		String fileSizeString = "";
		if ( fileS == 0 ) {
			fileSizeString = "0B";
		}else if( fileS < 1024 ) {
			fileSizeString = df.format( (double) fileS ) + "B";
		}else if (  fileS < 1048576 ) {
			fileSizeString = df.format(( double ) fileS /1024 )+ "KB";
		}else if( fileS < 1073741824 ) {
			fileSizeString = df.format((double) fileS / 1048576 ) + "MB";
		}else {
			fileSizeString = df.format((double) fileS / 1073741824 )+ "GB";
		}
		return fileSizeString;
	}

	// Little-endian bytes to number
	private long byte2int( byte[] res ) {
		long targets = 0;
		for( int i = 0; i < res.length; i++ ){
			// Each byte is masked to 0..255 and shifted by eight bits per position, so {0x10,
			// 0x27, 0, 0} gives 0x2710, which is 10000. The shift happens in int arithmetic before
			// the addition widens the result to long.
			targets += ( res[i] & 0xff ) << ( 8*i );
		}
		return targets;
	}

	/**
	 * Deletes a file, or a directory tree depth first, since a directory must be empty before its
	 * own delete can succeed; failures are ignored.
	 */
	private void deleteFile( File file ) {
		if( file.exists() )
		{
			if( file.isFile() )
			{
				file.delete();
			}
			else if( file.isDirectory() )
			{
				File files[] = file.listFiles();
				for( int i = 0; i < files.length; i++ )
				{
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
		System.gc();
	}

	/**
	 * Appends .temp to each file in the video folder that does not already end with it, and
	 * deletes subfolders; only the top level is renamed.
	 */
	private void rename_video(){
		File file = new File( video_path );
		if( file.exists() ) {
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteFile( files[i] );
				}else{
					String prepath = files[i].getAbsolutePath();
					if( !prepath.endsWith( ".temp" )){
						files[i].renameTo(new File( prepath+".temp"));
					}
				}
			}
		}
		System.gc();
	}

	/**
	 * Marks the activity as in front. If the download folder is gone, it is recreated and all
	 * scans restart. Otherwise, if any file shown in the open folder has vanished, that folder is
	 * reloaded the same way a tap on it would be, keeping its position.
	 */
	protected void onResume() {
		super.onResume();

		resume_mode = true;

		File file = new File( loadPath );
		if( !file.exists() ){
			file.mkdirs();

			if( ImageThread == null ){
				ImageThread = new ScanImageThread( getApplicationContext(), message_handler );
				ImageThread.start();
			}
			if( VideoThread == null ){
				VideoThread = new ScanVideoThread( getApplicationContext(), message_handler );
				VideoThread.start();
			}
			if( BooslideThread == null ){
				BooslideThread = new ScanBooSlideThread( getApplicationContext(), message_handler );
				BooslideThread.start();
			}
			return;
		}
		// Only the first vanished file matters: the whole open folder is reloaded and the method
		// returns.
		if( file_list != null && file_list.size() > 0 ) {
			for (int i = 0; i < file_list.size(); i++) {
				File file_item = new File(file_list.get(i));
				if (!file_item.exists()) {
					int current_position = show_floder_position;
					if (show_photo) {
						if (current_position < image_info.size()) {
							file_list.clear();
							for (int j = 0; j < image_info.get(current_position).file_path.size(); j++) {
								if (new File(image_info.get(current_position).file_path.get(j)).exists()) {
									file_list.add(image_info.get(current_position).file_path.get(j));
								} else {
									image_info.get(current_position).file_path.remove(j);
									j--;
								}
							}
							if (file_list.size() <= 0) {
								if (ImageThread == null) {
									ImageThread = new ScanImageThread(Picture_Video_Activity.this, message_handler);
									ImageThread.start();
								}
								if (VideoThread == null) {
									VideoThread = new ScanVideoThread(Picture_Video_Activity.this, message_handler);
									VideoThread.start();
								}
								if (BooslideThread == null) {
									BooslideThread = new ScanBooSlideThread(Picture_Video_Activity.this, message_handler);
									BooslideThread.start();
								}
								return;
							}
							file_GridView.setAdapter(null);
							file_MyGridViewAdapter = null;
							file_MyGridViewAdapter = new MyGridViewAdapter_floder_file(getApplicationContext(), null, MyGridViewAdapter_floder_file.image_file_mode);
							file_GridView.setAdapter(file_MyGridViewAdapter);
							file_MyGridViewAdapter.set_data_change(file_list);
						}
					} else {
						if (current_position < video_info.size()) {
							file_list.clear();
							for (int j = 0; j < video_info.get(current_position).file_path.size(); j++) {
								if (new File(video_info.get(current_position).file_path.get(j)).exists()) {
									file_list.add(video_info.get(current_position).file_path.get(j));
								} else {
									video_info.get(current_position).file_path.remove(j);
									j--;
								}
							}
							if (file_list.size() <= 0) {
								if (ImageThread == null) {
									ImageThread = new ScanImageThread(Picture_Video_Activity.this, message_handler);
									ImageThread.start();
								}
								if (VideoThread == null) {
									VideoThread = new ScanVideoThread(Picture_Video_Activity.this, message_handler);
									VideoThread.start();
								}
								if (BooslideThread == null) {
									BooslideThread = new ScanBooSlideThread(Picture_Video_Activity.this, message_handler);
									BooslideThread.start();
								}
								return;
							}
							file_GridView.setAdapter(null);
							file_MyGridViewAdapter = null;
							file_MyGridViewAdapter = new MyGridViewAdapter_floder_file(getApplicationContext(), null, MyGridViewAdapter_floder_file.video_file_mode);
							file_GridView.setAdapter(file_MyGridViewAdapter);
							file_MyGridViewAdapter.set_data_change(file_list);
						}
					}
					floder_MyGridViewAdapter.set_floder_position(current_position);
					return;
				}
			}
		}
	}

	/**
	 * From here on, incoming requests bring the activity to the front instead of being confirmed
	 * on screen, and start_find_snapp stays idle.
	 */
	protected void onStop() {
		super.onStop();
		resume_mode = false;
	}

	/**
	 * Removes pending timers and dialogs, stops transfile's client and server and the worker
	 * threads, unregisters the receiver, cleans up files, then stops the polls and detaches the
	 * grids.
	 */
	protected void onDestroy() {
		mHandler.removeCallbacks( finish_fun );
		Log.d("TRANSFILE","==stopclient = "+mtransfile.stopclient());
		Log.d("TRANSFILE","==stopserver = "+mtransfile.stopserver());

		mHandler.removeCallbacks( clear_dlg );
		mHandler.removeCallbacks( finish_fun_2 );
		if( dlg != null ){
			dlg.dismiss();
			dlg = null;
		}

		if (ImageThread != null) {
			ImageThread.setinterrupt(true);
			ImageThread = null;
		}
		if (VideoThread != null) {
			VideoThread.setinterrupt(true);
			VideoThread = null;
		}
		if( mLessenImageThread != null){
			mLessenImageThread.setinterrupt(true);
			mLessenImageThread = null;
		}
		if( mVideoFileDealThread != null ){
			mVideoFileDealThread.setinterrupt(true);
			mVideoFileDealThread = null;
		}
		if (BooslideThread != null) {
			BooslideThread.setinterrupt(true);
			BooslideThread = null;
		}

		mHandler.removeCallbacks( reset_udp );

		unregisterReceiver( mReceiver );

		// The test folder is removed here as in onCreate, and the video files are renamed on every
		// destroy.
		deleteFile( new File( loadPath + "/test" ));
		rename_video();

		mUtilsShowView.close_view();

		mHandler.removeCallbacks( getsend_status );
		mHandler.removeCallbacks( getrecevie_status );
		mHandler.removeCallbacks( compress_fun );

		if( file_GridView != null ){
			file_GridView.setAdapter(null);
		}
		if( floder_GridView != null ){
			floder_GridView.setAdapter(null);
		}
		if( ppt_GridView != null ){
			ppt_GridView.setAdapter(null);
		}
		file_MyGridViewAdapter = null;
		floder_MyGridViewAdapter = null;
		boo_slide_MyGridViewAdapter = null;
		// These static lists outlive the instance, so they are emptied here; a new instance
		// refills them from fresh scans.
		image_info.clear();
		video_info.clear();
		boo_slide_file.clear();
		if( send_path != null ){
			send_path.clear();
		}
		image_info.clear();
		video_info.clear();
		boo_slide_file.clear();

		file_list.clear();
		file_list = null;
		floder_list.clear();
		floder_list = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Leaves the screen. When Wi-Fi is connected to an SSID that iscamera matches, a dialog asks
	 * first, and confirming drops that network, if it still matches, before opening the search
	 * screen and finishing. Otherwise it opens the search screen, when allowed, and finishes at
	 * once.
	 */
	private void exit_fun(){
		if( isWifiConnected( this )){
			final WifiManager wifiManager = (WifiManager)this.getSystemService( Context.WIFI_SERVICE );
			String wifi_id_name = wifiManager.getConnectionInfo().getSSID();

			// The dialog shows the SSID with a question mark appended; iscamera looks for the
			// prefix anywhere in the string, so the suffix does not change the test.
			String wifi_id_name_1 = wifi_id_name+"?";

			if( iscamera( wifi_id_name_1 )){

				LayoutInflater factory = LayoutInflater.from( this );
				final View textEntryView = factory.inflate( R.layout.quit_layout, null );
				TextView wifi_name = textEntryView.findViewById( R.id.wifi_name );
				wifi_name.setText( wifi_id_name_1 );

				ImageView quit_button = textEntryView.findViewById( R.id.quit_ok );
				quit_button.setOnClickListener(new OnClickListener() {
					public void onClick( View v ) {
						if( dlg != null ){
							dlg.dismiss();
						}
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						String wifi_id_name = wifiInfo.getSSID();
						if( iscamera( wifi_id_name )){
							wifiManager.disableNetwork( wifiInfo.getNetworkId());
							wifiManager.disconnect();
						}
						start_find_snapp();
						finish();
					}
				});
				ImageView no_button = textEntryView.findViewById( R.id.quit_no );
				no_button.setOnClickListener(new OnClickListener() {
					public void onClick( View v ) {
						if( dlg != null ){
							dlg.dismiss();
						}
					}
				});
				dlg = new Dialog( this, R.style.dialog );
				dlg.setContentView(textEntryView);
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			}else{
				start_find_snapp();
				finish();
			}
		}else{
			start_find_snapp();
			finish();
		}
	}

	/**
	 * Opens the search screen as a new task, but only while the screen is usable and this activity
	 * is in front; the callers run finish() either way.
	 */
	private void start_find_snapp(){

		if( !en_recvice ){
			return;
		}
		if( !resume_mode ){
			return;
		}
		Intent intent = new Intent( Picture_Video_Activity.this, FindSNAPPActivity.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity(intent);
	}

	/**
	 * Back runs exit_fun. Every key returns false, and super is never called.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if( ( keyCode == KeyEvent.KEYCODE_BACK )) {
			exit_fun();
		}
		return false;
	}

	/**
	 * Reads the per-type NetworkInfo for Wi-Fi from ConnectivityManager.
	 */
	public static boolean isWifiConnected( Context context ) {
		boolean isWiFiActive = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo networkInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
		if( networkInfo.isConnected() )
		{
			isWiFiActive = true;
		}
		return isWiFiActive;
	}

	/**
	 * The startsWith test is covered by contains, so any SSID containing the prefix matches.
	 */
	private Boolean iscamera( String WiFiSSID ){
		if( WiFiSSID != null && ( WiFiSSID.startsWith( "KURIO_SNAP_" ) || WiFiSSID.contains("KURIO_SNAP_") )){
			return true;
		}
		return false;
	}

	/**
	 * Static so that the static set_select_path and isSelect can reach it from other classes
	 * without an instance; it is copied into send_path when a send starts.
	 */
	static ArrayList<String> select_path = new ArrayList<String>();

	/**
	 * Toggles a path. A selected path is removed and false is returned; otherwise the path is
	 * added, and true returned, only if it passes the rules for its kind. The first selected path
	 * sets the kind, so videos, slide files and other files cannot be mixed; slide files and other
	 * files allow up to 10 entries, videos up to 3.
	 */
	public static Boolean set_select_path( String path ){
		if( select_path.contains( path )){

			select_path.remove( path );
			return false;
		}else{
			if( path.endsWith( ".MP4" ) || path.endsWith( ".mp4" ) || path.endsWith( ".MOV" ) || path.endsWith( ".mov" )){

				// A video whose metadata lacks height or width is refused. As a worked check, 1920
				// by 1080 is 2,073,600 pixels and stays within the 2,103,700 limit.
				MediaMetadataRetriever media = new MediaMetadataRetriever();
				media.setDataSource(path);
				String hei = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				String wth = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				try {
					media.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if( hei == null || wth == null ){
					Toast.makeText( mContext, mContext.getResources().getString( R.string.error_title ), Toast.LENGTH_LONG ).show();
					return false;
				}
				int height = Integer.parseInt( hei );
				int width = Integer.parseInt( wth );
				if( height*width > 2103700 ){
					Toast.makeText( mContext, mContext.getResources().getString( R.string.file_too_large_title ), Toast.LENGTH_LONG ).show();
					return false;
				}

				// Sizes are summed in KB against 50*1024, so the new file alone, and then the new
				// file plus each video already selected, must stay within 51,200 KB. A 20,480 KB
				// file with selected files of 15,360 and 20,480 KB reaches 35,840 and then 56,320,
				// and is refused.
				long fsize = 0;
				try {
					fsize += getFileSize(new File( path ))/1024;
				} catch (Exception e) {
				}
				if( fsize > 50*1024 ){
					Toast.makeText( mContext, mContext.getResources().getString( R.string.file_too_large_title ), Toast.LENGTH_LONG ).show();
					return false;
				}

				String newfilename = path.substring( path.lastIndexOf("/")+1 );
				// Files named with either prefix skip the 60-second length check; for other files,
				// a length that cannot be read lets the file through.
				if( !newfilename.startsWith("Video_pc_") && !newfilename.startsWith("Video_snap_")) {
					MediaPlayer mp = new MediaPlayer();
					try {
						mp.setDataSource(path);
						mp.prepare();
						double length = mp.getDuration();
						if (length / 1000 > 60) {
							mp.release();
							mp = null;
							Toast.makeText(mContext, mContext.getResources().getString(R.string.video_too_long_title), Toast.LENGTH_LONG).show();
							return false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mp.release();
				}

				if( select_path.size() <= 0 ){
					select_path.add( path );
					return true;
				}
				String name = select_path.get( 0 );
				if( !name.endsWith( ".MP4" ) && !name.endsWith( ".mp4" ) && !name.endsWith( ".MOV" ) && !name.endsWith( ".mov" )){

					Toast.makeText( mContext, mContext.getResources().getString( R.string.one_type_selece_title ), Toast.LENGTH_SHORT ).show();
					return false;
				}
				if( select_path.size() >= 3 ){

					Toast.makeText( mContext, mContext.getResources().getString( R.string.can_not_be_add_title_video ), Toast.LENGTH_SHORT ).show();
					return false;
				}

				for( int i=0; i<select_path.size(); i++ ){
					try {
						fsize += getFileSize(new File( select_path.get( i )))/1024;
					} catch (Exception e) {
					}
					if( fsize > 50*1024 ){
						Toast.makeText( mContext, mContext.getResources().getString( R.string.file_too_large_title ), Toast.LENGTH_LONG ).show();
						return false;
					}
				}
				select_path.add( path );
				return true;
			}else if( path.endsWith( ".extension" ) || path.endsWith( ".ssfs" ) || path.endsWith( ".asfx" )){
				if( select_path.size() <= 0 ){
					select_path.add( path );
					return true;
				}
				String name = select_path.get( 0 );
				if( !name.endsWith( ".extension" ) && !name.endsWith( ".ssfs" ) && !name.endsWith( ".asfx" )){
					Toast.makeText( mContext, mContext.getResources().getString( R.string.one_type_selece_title ), Toast.LENGTH_SHORT ).show();
					return false;
				}
				if( select_path.size() >= 10 ){
					Toast.makeText( mContext, mContext.getResources().getString( R.string.can_not_be_add_title ), Toast.LENGTH_SHORT ).show();
					return false;
				}
				select_path.add( path );
				return true;
			}else{
				if( select_path.size() <= 0 ){
					select_path.add( path );
					return true;
				}
				String name = select_path.get( 0 );
				if( name.endsWith( ".extension" ) || name.endsWith( ".ssfs" ) || name.endsWith( ".asfx" ) ||
						name.endsWith( ".MP4" ) || name.endsWith( ".mp4" ) || name.endsWith( ".MOV" ) || name.endsWith( ".mov" )){
					Toast.makeText( mContext, mContext.getResources().getString( R.string.one_type_selece_title ), Toast.LENGTH_SHORT ).show();
					return false;
				}
				if( select_path.size() >= 10 ){
					Toast.makeText( mContext, mContext.getResources().getString( R.string.can_not_be_add_title ), Toast.LENGTH_SHORT ).show();
					return false;
				}
				select_path.add( path );
				return true;
			}
		}
	}

	/**
	 * Linear search of select_path by string equality; an empty selection returns false at once.
	 */
	public static Boolean isSelect( String path ){
		if( select_path.size() <= 0 ){
			return false;
		}
		for( int i=0; i<select_path.size(); i++ ){
			if( select_path.get( i ).equals( path )){
				return true;
			}
		}
		return false;
	}
}
