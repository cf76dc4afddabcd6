/*
 * Static helpers that format exceptions, write them to logcat under the tag "----", show them in a
 * dialog sized from SystemConfig, and append them with a timestamp to
 * sdcard/Rennetix/ssposa/xerr.log. msg gives a one-line form and text a multi-line form with stack
 * frames; the alert and save overloads build on these. A failing dialog is itself logged and
 * saved.
 */
package com.rennetix.ssposa.classes;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class xerr {
	
	public static String msg(Exception e) {
		return "[" + e.getClass().getCanonicalName() + "] " + e.getMessage();
	}
	
	public static String text(Exception e) {
		String msg = e.getClass().getCanonicalName()+"\n";
		msg += e.getMessage() == null ? "<none>" : e.getMessage();
		StackTraceElement[] track = e.getStackTrace();
		for (StackTraceElement ste : track)
			msg += "\n" + ste.toString();
		return msg;
	}
	
	public static void log(String sz) {
		Log.e("----", sz);
	}

	public static void log(Exception e) {
		log(msg(e));
	}
	
	public static void alert(Context context, String szmsg) {
		String sztitle = null;
		// Code 10 is '\n'. Text such as "Title\nBody" becomes title "Title" and message "Body";
		// with no newline, or one at index 0, the whole text is the message and the default title
		// is used.
		int pos = szmsg.indexOf(10);
		if (pos > 0) {
			sztitle = szmsg.substring(0,pos);
			szmsg = szmsg.substring(pos+1);
		}
		alert(context, szmsg, sztitle);
	}
	
	public static void alert(Context context, String szmsg, String sztitle) {
		try {
			AlertDialog dlg = new AlertDialog.Builder(context)
					.setTitle(sztitle == null ? "错误" : sztitle)
					.setMessage(szmsg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
			dlg.show();

			//按配置的尺寸调整对话框大小
			WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
			// Pixel sizes from SystemConfig, applied once the dialog is shown.
			params.width = SystemConfig.diawidth;
			params.height = SystemConfig.diaheight;
			dlg.getWindow().setAttributes(params);
		} catch(Exception e) {
			xerr.log(e);
			xerr.save(e);
		}
	}
	
	public static void alert(Context context, Exception e) {
		alert(context, e.getMessage(), e.getClass().getCanonicalName());
	}
	
	public static void alert(Context context, Exception e, String sztitle) {
		alert(context, msg(e), sztitle);
	}
	
	public static void save(String szmsg) {
		try {
			FileHelperUtils.CreateDirPath("sdcard/Rennetix/ssposa");
			File f = new File("sdcard/Rennetix/ssposa", "xerr.log");
			FileOutputStream fsw = new FileOutputStream(f, true);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ",Locale.CHINA);
			// Continuation lines get a tab, so a multi-line entry stays visually grouped under its
			// timestamp; the byte 10 ends the entry.
			String line = sdf.format(new Date()) + szmsg.replace("\n","\n\t");
			fsw.write(line.getBytes());
			fsw.write(10);
			fsw.close();
		} catch (Exception e) {
			// If the file cannot be written, the entry goes only to logcat.
			xerr.log(szmsg);
			xerr.log(e);
		}
	}
	
	public static void save(Exception e) {
		save(text(e));
	}

}
