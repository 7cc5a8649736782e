/*
 * Groups string constants for push notification handling: names used as keys or actions, the
 * server base address, and the paths for sending device tokens.
 */
package it.csystem.android.pess.elios.config;

public interface PushConfig {
	 // CONSTANTI
    String TAG = "GCM Android Example";
    String TOKEN_VALUE = "token_value";
    String NEW_FCM_TOKEN="NEW_FCM_TOKEN";
    String REGISTRATION_COMPLETE = "registrationComplete";
    String DISPLAY_MESSAGE_ACTION = "it.csystem.testpush.gcm.DISPLAY_MESSAGE";
    String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    String EXTRA_MESSAGE = "message";
  //URL del server
    String SERVER_URL = "http://#URL/";
    /**
     * The path has no leading slash, while the base address ends with one, so joining the two
     * gives a single separator.
     */
    String SEND_TOKEN_URL = "PessServer.Web/Notification/NotificationWS.svc/SendToken";
    String SEND_TOKEN_LIST_URL = "PessServer.Web/Notification/NotificationWS.svc/SendTokenList";
    
  //ID progetto per le notifiche push, inserire l'ID corretto.
    String GOOGLE_SENDER_ID = "YOUR_SENDER_ID";
}
