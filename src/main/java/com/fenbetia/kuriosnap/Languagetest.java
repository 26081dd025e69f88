/*
 * Provides a test screen in which each button shows one of the app's user-facing messages with
 * sample text, so they can be checked in any language. The messages are toasts, dialogs built from
 * the app's layouts, a progress dialog, or overlay views drawn by UtilsShowView. OnClick first
 * tears down whatever the last tap left up and then shows the message for the tapped button. All
 * dialogs share the single dlg field, and mUtilsShowView is created in onCreate, so OnClick must
 * only run after onCreate.
 */
package com.fenbetia.kuriosnap;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbetia.kuriosnap.photo.UtilsShowView;

public class Languagetest extends Activity {
	  Resources res;
	  /**
	   * Holds at most one dialog; OnClick dismisses it and sets it to null before every branch, so
	   * each new dialog replaces the old one rather than stacking.
	   */
	  private Dialog dlg;
	  private UtilsShowView mUtilsShowView;
	  /**
	   * Passed to UtilsShowView; handleMessage ignores every message, so nothing that class sends
	   * changes this screen.
	   */
	  private Handler message_handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
			}
		};
		/**
		 * Sample device name placed in the text of the device_scan and disconnect_device dialogs.
		 */
		String wifi_name = "KURIO_SNAP_C818C3C0D4D";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_layout);
		   res = getResources();
		   mUtilsShowView = new UtilsShowView(getApplicationContext(),message_handler,true);
	}
	/**
	 * Every tap first dismisses any dialog and closes the overlay, so only the message for the
	 * tapped button ends up showing.
	 */
	public void OnClick(View v){
		if(dlg!=null){
			dlg.dismiss();
			dlg=null;
		}
		mUtilsShowView.close_view();
		switch (v.getId()) {
		case R.id.baocuo:
			Toast.makeText(this, ""+getResources().getString(R.string.error_title),Toast.LENGTH_LONG).show();
			break;
		case R.id.compress:
			 // Two calls in a row: the first with a null name and 0, the second with a sample name
			 // and 100; what the screen ends up showing depends on how UtilsShowView handles the
			 // repeated call.
			 mUtilsShowView.showcompressingview(this, null, 0);
			 mUtilsShowView.showcompressingview(this, "Vic_PIC_kdjfjagagjagajaj.mp4", 100);
			break;
		case R.id.chuanshujindu:
			// The same call is made twice with identical arguments; the label "100\t%" has a tab
			// between the number and the percent sign.
			mUtilsShowView.showchuangsongview("fakjkfakfgagjakljgklajgjalkjgla.jpg", 0, "100\t%",this);
			mUtilsShowView.showchuangsongview("fakjkfakfgagjakljgklajgjalkjgla.jpg", 0, "100\t%",this);
			
			break;
		case R.id.chuanshufinish:
			mUtilsShowView.showinformationview(res.getString(R.string.send_information_success_title),this);
			break;
		case R.id.chuanshuchucuo:
			send_error_fun(res.getString(R.string.send_information_error_title));
			break;
		case R.id.chuanshujintimeout:
			send_error_fun(res.getString(R.string.transfer_data_timeout_title));
			break;
		case R.id.wenjianbucunzai:
			Toast.makeText(this, res.getString(R.string.no_file_title),Toast.LENGTH_LONG).show();
			break;
		case R.id.wifi_open:
			View view3 = LayoutInflater.from(this).inflate(R.layout.scan_no_result_layout, null);
			((TextView)view3.findViewById(R.id.text_view)).setText(getResources().getString(R.string.open_wifi_title));
			 // Here the to_settings button only dismisses the dialog; it opens no settings screen.
			 view3.findViewById(R.id.to_settings).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			 // No dismiss is needed before this assignment because OnClick already cleared dlg at
			 // its start.
			 dlg = new Dialog(this, R.style.dialog);
	            dlg.setContentView(view3);
	            dlg.setCanceledOnTouchOutside(true);
	            dlg.show();
			break;
			
		case R.id.neicunman:
			send_error_fun(res.getString(R.string.not_enough_storage_space_title));
			break;
		case R.id.wifi_lianjiedengdai:
			waitToSkip();
			break;
		case R.id.diff_type:
			Toast.makeText(this, ""+getResources().getString(R.string.one_type_selece_title),Toast.LENGTH_LONG).show();
			break;
		case R.id.device_scan:
			View view2 = LayoutInflater.from(this).inflate(R.layout.scan_no_result_layout, null);
			((TextView)view2.findViewById(R.id.text_view)).setText(getResources().getString(R.string.connected_device_name)+
					wifi_name+getResources().getString(R.string.share_file_title));
			 view2.findViewById(R.id.to_settings).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			 dlg = new Dialog(this, R.style.dialog);
	            dlg.setContentView(view2);
	            dlg.setCanceledOnTouchOutside(true);
	            dlg.show();
			break;
		case R.id.scan_no:
			View view = LayoutInflater.from(this).inflate(R.layout.scan_no_result_layout_1, null);
			 view.findViewById(R.id.to_settings).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			 dlg = new Dialog(this, R.style.dialog);
	            dlg.setContentView(view);
	            dlg.setCanceledOnTouchOutside(true);
	            dlg.show();
			break;
		case R.id.wenjiantaida:
			Toast.makeText(this, res.getString(R.string.file_too_large_title),Toast.LENGTH_LONG).show();
			break;
		case R.id.wenjian_no_selce:
			Toast.makeText(this, res.getString(R.string.no_files_select_title),Toast.LENGTH_LONG).show();
			break;
		case R.id.wenjian_more_three:
			Toast.makeText(this, res.getString(R.string.can_not_be_add_title_video),Toast.LENGTH_LONG).show();
			break;
		case R.id.wenjian_more_ten:
			Toast.makeText(this, res.getString(R.string.can_not_be_add_title),Toast.LENGTH_LONG).show();
			break;
		case R.id.quanxian:
			View view1 = LayoutInflater.from(this).inflate(R.layout.scan_no_result_layout, null);
			((TextView)view1.findViewById(R.id.text_view)).setText(getResources().getString(R.string.open_permissions_title));
			 view1.findViewById(R.id.to_settings).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			 // OnClick has already set dlg to null, so this check finds nothing to dismiss before
			 // the new dialog is built.
			 if (dlg != null) {
				 dlg.dismiss();
				 dlg = null;
			 }
			 dlg = new Dialog(this, R.style.dialog);
	            dlg.setContentView(view1);
	            dlg.setCanceledOnTouchOutside(true);
	            dlg.show();
			break;
		case R.id.weizhifuwu:
			View view0 = LayoutInflater.from(this).inflate(R.layout.open_location_layout, null);
			// Dismisses the dialog and opens the system location settings; this activity stays
			// underneath and is shown again on return.
			view0.findViewById(R.id.to_location).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (dlg != null) {
						dlg.dismiss();
					}
					Intent location = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(location);
				}
			});
			view0.findViewById(R.id.quit).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (dlg != null) {
						dlg.dismiss();
					}
				}
			});
			if(dlg!=null){
				dlg.dismiss();
				dlg=null;
			}
			dlg = new Dialog(this, R.style.dialog);
			dlg.setContentView(view0);
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
			break;
		case R.id.disconnect_wifi:
			View view4 = LayoutInflater.from(this).inflate(R.layout.scan_no_result_layout, null);
			((TextView)view4.findViewById(R.id.text_view)).setText(getResources().getString(R.string.disconnected_title));
			 view4.findViewById(R.id.to_settings).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
			 dlg = new Dialog(this, R.style.dialog);
	            dlg.setContentView(view4);
	            dlg.setCanceledOnTouchOutside(true);
	            dlg.show();
			break;
		case R.id.disconnect_device:
			View view5 = LayoutInflater.from(this).inflate(R.layout.quit_layout, null);
			((TextView)view5.findViewById(R.id.wifi_name)).setText(wifi_name+"?");
			// Both quit_ok and quit_no only dismiss the dialog; neither one disconnects anything
			// on this test screen.
			view5.findViewById(R.id.quit_ok).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dlg != null) {
						dlg.dismiss();
					}
				}
			});
			view5.findViewById(R.id.quit_no).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (dlg != null) {
						dlg.dismiss();
					}
				}
			});
			 dlg = new Dialog(this, R.style.dialog);
	            dlg.setContentView(view5);
	            dlg.setCanceledOnTouchOutside(true);
	            dlg.show();
			break;
		case R.id.no_agree:
			Toast.makeText(this, ""+getResources().getString(R.string.no_accept_terms_of_use),Toast.LENGTH_LONG).show();
			break;
		case R.id.wushipingwenjian:
			View view6 = LayoutInflater.from(this).inflate(R.layout.scan_no_result_layout, null);
			((TextView)view6.findViewById(R.id.text_view)).setText(res.getString(R.string.no_video_title));
			 view6.findViewById(R.id.to_settings).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
			 if (dlg != null) {
				 dlg.dismiss();
				 dlg = null;
			 }
			 dlg = new Dialog(this, R.style.dialog);
	            dlg.setContentView(view6);
	            // Unlike the other dialogs here, this one ignores touches outside it, so it is
	            // closed through its button or the back key.
	            dlg.setCanceledOnTouchOutside(false);
	            dlg.show();
			break;
		case R.id.qingqiubeiju:
			send_error_fun(res.getString(R.string.send_information_refuse_title));
			break;
		case R.id.qingqiucaoshi:
			send_error_fun(res.getString(R.string.the_request_timeout_title));
			break;
		case R.id.jieshoufinish:
			mUtilsShowView.showinformationview(res.getString(R.string.receive_information_success_title),this);
			break;
		case R.id.jieshouchucuo:
			mUtilsShowView.showinformationview(res.getString(R.string.receive_information_error_title),this);
			break;
		case R.id.jieshouqchaoshi:
			mUtilsShowView.showinformationview(res.getString(R.string.receive_information_timeout_title),this);
			break;
		case R.id.wait:
			mUtilsShowView.showwaitconfirmationview(this);
			break;
		case R.id.jieshouqingqiu:
			// Shows the confirmation view for an incoming file, using a sample file name and a
			// count of 1.
			mUtilsShowView.showfasongquerenview("VIC_PIC_pppppppppppppp.jpg", 1, this);
			break;
		default:
			break;
		}
	}
	/**
	 * Created on the first wait tap and kept afterwards; OnClick's cleanup only covers dlg, so
	 * this dialog is never dismissed there.
	 */
	ProgressDialog dialog = null;
	private void waitToSkip() {
		if(dialog==null){
			// The false argument makes the progress indeterminate; the two setters then let the
			// user close it with back or a touch outside, and later taps call show() on the same
			// instance again.
			dialog = ProgressDialog.show(this, getResources().getString(R.string.wifi_connecting_title), getResources().getString(R.string.wait_title), false);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
		}else{
			dialog.show();
		}
	}
	/**
	 * Closes any overlay before showing the message, so only one information view is up; when
	 * called from OnClick this is the second close of the same tap.
	 */
	private void send_error_fun(String s){
		mUtilsShowView.close_view();
		mUtilsShowView.showinformationview(s,this);
	}
}
