package com.pribeno.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.keepassdroid.utils.Interaction;
import com.lamerman.FileDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Static helpers for file picking, stream reading and the app's storage locations.
 */
public class HelperUtil {

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.equals("");
    }

	/**
     * Start external file picker by using ACTION_GET_CONTENT, the OpenIntents PICK_FILE action
     * or with fallback internal file picker
	 * @param act
	 * @param requestCode
     * @param forSaving whether picker is for saving or opening
     */
    public static void startFilePicker(Activity act, int requestCode, boolean forSaving) {
        // Tries ACTION_GET_CONTENT first, then the OpenIntents picker, then the bundled
        // FileDialog. forSaving only reaches the bundled picker.
        if (Interaction.isIntentAvailable(act, Intent.ACTION_GET_CONTENT)) {
            Intent defaultAction = new Intent(Intent.ACTION_GET_CONTENT);
            defaultAction.setType("file/*");
            try {
                act.startActivityForResult(defaultAction, requestCode);
            } catch (ActivityNotFoundException e) {
                // fall back to the internal file picker
                startInternalFilePicker(act, requestCode, forSaving);
            }
        } else if (Interaction.isIntentAvailable(act, "org.openintents.action.PICK_FILE")) {
            // Use OI file manager intent
            Intent openIntentsAction = new Intent("org.openintents.action.PICK_FILE");
            act.startActivityForResult(openIntentsAction, requestCode);
        } else {
            // Fall back to internal file picker (e.g. FileDialog)
            startInternalFilePicker(act, requestCode, forSaving);
        }
    }

	/**
	 * Fallback internal file picker
	 * @param act
	 * @param requestCode
	 * @param canSelectNewFile whether picker is for saving or opening
	 */
	public static void startInternalFilePicker(Activity act, int requestCode, boolean canSelectNewFile) {
		Intent intent = new Intent(act, FileDialog.class);

		// The picker opens in the same work directory that getWorkDir returns for the default
		// database.
		File initialFile = HelperUtil.getWorkDir(act);
		intent.putExtra("START_PATH", initialFile.getAbsolutePath());

		// can user select directories or not
		intent.putExtra("CAN_SELECT_DIR", false);

		// 0 = create mode, 1 = open mode
		if (canSelectNewFile) {
			intent.putExtra("SELECTION_MODE", 0);
		} else {
			intent.putExtra("SELECTION_MODE", 1);
		}

		act.startActivityForResult(intent, requestCode);
	}

    /**
     * Extract the filename from the data coming from external file picker
     * @throws java.io.UnsupportedEncodingException
     */
    public static String parseFileResult(Intent data) throws UnsupportedEncodingException {
        String result = null;
        if(data.getDataString().startsWith("file")) {
            result = data.getDataString().substring(7);
        } else {
            result = URLDecoder.decode(data.getData().getPath(), "UTF-8");
        }
        return result;
    }
    
    /**
     * Reads the whole stream into memory and always closes the caller's stream, even if a read
     * fails.
     */
    public static byte[] byteArrayFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = null; 
    	try {    		
    		baos = new ByteArrayOutputStream();
    		byte[] buf = new byte[1024];
    		int len;
    		// read returns -1 at the end of the stream, which ends the loop.
    		while ((len = inputStream.read(buf)) > 0) {
    			baos.write(buf, 0, len);
    		}
    		return baos.toByteArray();
    	} finally {
    		if(baos != null) {
    			baos.flush();
    			baos.close();
    		}
    		inputStream.close();
    	}    	
    }    
	
	public static File getWorkDir(Context ctx) {
		File workdir = null;
		// External storage is used only while it is mounted. Otherwise the app-private files
		// directory is used.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			workdir = getSDStorageDir();
		} else {
			workdir = getInternalStorageDir(ctx);
		}
		return workdir;
	}
	
	/**
	 * Get the location of the persisted default database
     */
    public static File getDefaultDB(Context ctx) {
        File workdir = getWorkDir(ctx);

        // For example, "/sdcard/mvk" gives "/sdcard/mvk/default.mvk".
        return new File(workdir+"/default.mvk");
    }

    private static File getInternalStorageDir(Context ctx) {
		File workdir = ctx.getFilesDir();
		// This directory is not created here. createParentDir creates it before a database file is
		// written.
		return new File(workdir+"/mvk");
	}

	private static File getSDStorageDir() {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mvk";
		File workdir = new File(dir);
        if(!workdir.exists()) {
            workdir.mkdirs(); // create first
        }
		return workdir;
	}

    /**
     * The file must have a parent path, because getParentFile returns null for a bare name.
     */
    public static void createParentDir(File file) {
        File wdir = file.getParentFile();
        if (!wdir.exists()) {
            wdir.mkdirs();
        }
    }
}
