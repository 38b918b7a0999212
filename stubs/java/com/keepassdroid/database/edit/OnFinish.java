/*
 * Stand-in for the KeePassDroid library's OnFinish: the callback a vault task runs when it ends,
 * with its outcome in mSuccess and mMessage.
 */
package com.keepassdroid.database.edit;

public class OnFinish implements Runnable {

    protected boolean mSuccess;
    protected String mMessage;

    public void run() {
    }
}
