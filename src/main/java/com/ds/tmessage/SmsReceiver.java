/*
 * Turns each incoming SMS into one "sender;body" string and sends it through the in-process
 * LocalBroadcastManager as MY_ACTION with extra "DATAPASSED", which DemoService's receiver splits
 * apart again.
 */
package com.ds.tmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    final static String MY_ACTION = "MY_ACTION";
    
    /**
     * Sender "555" and body "Hi" give "555;Hi"; a ';' inside the body stays with the body, because
     * the split uses the first ';'.
     */
    private String createSpeechFromMessage(final String str, final String sender) {
        StringBuilder strBuilder = new StringBuilder(sender);
        strBuilder.append(";");
        strBuilder.append(str);
        return strBuilder.toString();
    }
    		
    @Override
    public void onReceive(final Context context, final Intent intent) {                    
       Bundle bundle = intent.getExtras();           
       String str = "";
       if (bundle != null)
       {
          // Holds one raw PDU per part of a multipart message.
          Object[] pdus = (Object[]) bundle.get("pdus");
          SmsMessage[] msgs = new SmsMessage[pdus.length];
          
          for (int i=0; i<msgs.length; i++)
          {
             msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
             // The parts are joined as sent. The sender is taken from the first part only.
             str += msgs[i].getMessageBody().toString();
          }
          Intent myIntent = new Intent();
          myIntent.setAction(MY_ACTION);
          String dataPassed = createSpeechFromMessage(str, msgs[0].getOriginatingAddress());
          myIntent.putExtra("DATAPASSED", dataPassed);

          // Only receivers registered with this same local manager get it, which here means
          // DemoService.
          LocalBroadcastManager.getInstance(context).sendBroadcast(myIntent);
          
       }                         
    }
}
