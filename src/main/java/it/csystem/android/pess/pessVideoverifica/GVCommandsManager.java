/*
 * Builds a request payload for each GV command and forwards it to the inherited sendCmd, together
 * with a result class, the caller's callback and either a handshake listener or a connection
 * listener. It also holds the state that links the commands. connectGV records the GV id on an OK
 * reply, and login sends that id and records the returned session id. Every camera, stream and
 * recording command then puts the session id into its payload. Callers that need the login outcome
 * register a GVLoginWaiter; waitForLogin and the login reply handler share the instance monitor,
 * so each waiter is either queued and drained later or answered at once. Command names are read
 * from the string resources of the given Context.
 */
package it.csystem.android.pess.pessVideoverifica;

import android.content.Context;

import it.csystem.android.pess.pessVideoverifica.models.CameraAssociationData;
import it.csystem.android.pess.pessVideoverifica.models.CameraCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.CameraData;
import it.csystem.android.pess.pessVideoverifica.models.CameraSettingsData;
import it.csystem.android.pess.pessVideoverifica.models.CmdResult;
import it.csystem.android.pess.pessVideoverifica.models.ConnectGVCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.ConnectGVData;
import it.csystem.android.pess.pessVideoverifica.models.GetCameraCapabilitiesCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.GetCameraListCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.GetCameraListData;
import it.csystem.android.pess.pessVideoverifica.models.GetGVCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.GetGVData;
import it.csystem.android.pess.pessVideoverifica.models.GetRecordingsInDayCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.GetRecordingsInDayData;
import it.csystem.android.pess.pessVideoverifica.models.GetRecordingsInMonthCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.GetRecordingsInMonthData;
import it.csystem.android.pess.pessVideoverifica.models.GetSnapshotCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.LoginCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.LoginData;
import it.csystem.android.pess.pessVideoverifica.models.RecordingData;
import it.csystem.android.pess.pessVideoverifica.models.Result;
import it.csystem.android.pess.pessVideoverifica.models.SearchHistoryCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.SearchHistoryData;
import it.csystem.android.pess.pessVideoverifica.models.StartPlaybackCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.StartPlaybackData;
import it.csystem.android.pess.pessVideoverifica.models.StartStreamCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.moveCamData;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class GVCommandsManager extends CommandsManager
{
	private static final String TAG = GVCommandsManager.class.getSimpleName();

	/**
	 * GV id, set by connectGV only after an OK reply. It is null before that, which is what
	 * isConnected tests, and it is the id that login sends.
	 */
	private String m_gvId;
	/**
	 * Session id taken from a successful login reply. It is null until then, and afterwards it is
	 * copied into every camera and recording payload built below.
	 */
	private String m_sessionId;
	/**
	 * True once a login reply has been handled, whether OK or not. login() clears it before
	 * sending and resetIsLogin clears it on demand, so waiters that arrive later are queued again.
	 */
	private AtomicBoolean m_isLoginPerformed = new AtomicBoolean();
	/**
	 * Waiters registered while no login reply has been handled. They are drained and notified
	 * inside the login reply handler.
	 */
	private Queue<GVLoginWaiter> m_gvLoginWaiters = new ConcurrentLinkedQueue<>();
	
	/**
	 * Relies on the superclass no-argument constructor; no key store, trust store, host or port is
	 * passed here.
	 */
	GVCommandsManager()
	{
		
	}

	/**
	 * Hands the key store and trust store resource ids, their types and passwords, and the host
	 * and port straight to CommandsManager; this class stores none of them.
	 */
	@SuppressWarnings("unused")
	GVCommandsManager(String keyStoreType,
					  int keyStoreRes,
					  String keyStorePassword,
					  String trustStoreType,
					  int trustStoreRes,
					  String trustStorePassword,
					  String host,
					  int port)
	{
		super(keyStoreType,
        	  keyStoreRes, 
        	  keyStorePassword,
        	  trustStoreType,
        	  trustStoreRes,
        	  trustStorePassword,
        	  host,
        	  port);
	}
	
	public String getGVId()
	{
		return m_gvId;
	}
	
	/**
	 * Connected here means only that a connectGV reply was OK and recorded a GV id; the link is
	 * not probed.
	 */
	public boolean isConnected()
	{
		return (m_gvId != null);
	}
	
	/**
	 * Logged in means a session id is held; the failure branch of login does not clear a
	 * previously stored id.
	 */
	public boolean isLoggedIn()
	{
		return m_sessionId != null;
	}
	
	/**
	 * Synchronized on the same monitor as the login reply handler, so the check and the enqueue
	 * cannot interleave with the drain. A waiter added before the reply is drained with the rest,
	 * and one arriving after is answered here immediately.
	 */
	public synchronized void waitForLogin(GVLoginWaiter waiter)
	{
		if (m_isLoginPerformed.get())
		{
			// The immediate answer reflects whether a session id is held, not the OK flag of the
			// last reply.
			if (isLoggedIn())
				waiter.waitForLogin(true);
			else
				waiter.waitForLogin(false);
		}
		else
			m_gvLoginWaiters.add(waiter);
	}
	
	/**
	 * Only clears the flag; the stored session id and GV id stay, so isLoggedIn is unchanged while
	 * new waiters queue until the next login reply.
	 */
	public void resetIsLogin()
	{
		m_isLoginPerformed.set(false);
	}
	
	public void keepAlive(final Context context, 
						  PessResultHandler callback, 
						  OnSSLHandshakeListener sslListener) throws 
							  					CertificateException, 
							  					InterruptedException, 
							  					ExecutionException, 
							  					NoSuchAlgorithmException, 
							  					KeyStoreException, 
							  					KeyManagementException, 
							  					IOException
	{		
		// Sends the keep-alive command with no payload and reads the reply as a plain CmdResult;
		// no session id or GV id is attached.
		sendCmd(context,
			    context.getString(R.string.keep_alive_cmd_name), 
				null, 
				CmdResult.class,
				callback,
				sslListener);
	}
	
	public void getGV(final Context context, 
					  String user, 
					  String password, 
					  String centralId, 
					  PessResultHandler callback,
					  OnSSLHandshakeListener sslListener) throws 
						  								CertificateException, 
						  								NoSuchAlgorithmException, 
						  								KeyStoreException, 
						  								IOException, 
						  								KeyManagementException, 
						  								ExecutionException, 
						  								InterruptedException
	{
		// Credentials and central id go into the request as given; the reply is read as
		// GetGVCmdResult and nothing is stored on this object.
		GetGVData data = new GetGVData(user, password, centralId);
		sendCmd(context,
				context.getString(R.string.get_gv_cmd_name), 
				data, 
				GetGVCmdResult.class,
				callback,
				sslListener);
	}

	public void connectGV(final Context context, 
						  String user, 
						  String pass, 
						  final String gvId,
						  PessResultHandler callback,
						  OnSSLHandshakeListener sslListener) throws 
						  								CertificateException, 
						  								NoSuchAlgorithmException, 
						  								KeyStoreException, 
						  								IOException, 
						  								KeyManagementException, 
						  								ExecutionException, 
						  								InterruptedException
	{
		ConnectGVData data = new ConnectGVData(user, pass, gvId);
		
		// Two handlers are listed: first an internal one that records the GV id, then the caller's
		// callback.
		List<PessResultHandler> callbacks = new ArrayList<>();
		
		callbacks.add(new PessResultHandler()
					  {
						  @Override
						  public void handleResult(Result result)
						  {		
							  // The cast assumes the reply is an instance of the result class
							  // passed below, otherwise a ClassCastException is thrown. Only an OK
							  // reply stores gvId, so a failed connect keeps any earlier id.
							  if (((CmdResult)result).isOk())
							  {
								  m_gvId = gvId;
							  }
						  }
					  });
		
		callbacks.add(callback);
		
		// Uses the sendCmd overload that takes a list of handlers rather than a single callback.
		sendCmd(context,
				context.getString(R.string.connect_gv_cmd_name),
				data, 
				ConnectGVCmdResult.class,
				callbacks,
				sslListener);
	}

	public void login(final Context context, 
					  String password, 
					  PessResultHandler callback,
					  OnSSLHandshakeListener sslListener) throws 
						  							   CertificateException, 
						  							   NoSuchAlgorithmException, 
						  							   KeyStoreException, 
						  							   IOException, 
						  							   KeyManagementException, 
						  							   ExecutionException, 
						  							   InterruptedException
	{
		// Cleared before the request goes out, so waitForLogin calls made while the reply is
		// pending are queued rather than answered with the previous outcome.
		m_isLoginPerformed.set(false);
		
		// Uses the GV id recorded by connectGV; if no connect has succeeded yet, it is null here.
		LoginData data = new LoginData(m_gvId, password);

		List<PessResultHandler> callbacks = new ArrayList<>();
		
		callbacks.add(
					  new PessResultHandler()
					  { 
						  @Override
						  public void handleResult(Result result)
						  {
							  // Takes the same monitor as waitForLogin, so no waiter can enter the
							  // queue between the drain and the setting of m_isLoginPerformed.
							  synchronized (GVCommandsManager.this)
							  {
								  CmdResult cmdResult = (CmdResult)result;
								  
								  if (cmdResult.isOk())
								  {  
									  // The downcast happens only after isOk and relies on the
									  // reply being the LoginCmdResult class passed to sendCmd.
									  LoginCmdResult loginResult = (LoginCmdResult)result;
									  m_sessionId = loginResult.sessionId;
									  
									  // Each queued waiter is removed and told true. The isEmpty
									  // check guards each poll, and the queue is filled only under
									  // this same monitor.
									  while(!m_gvLoginWaiters.isEmpty())
									  {
										  GVLoginWaiter gvLoginWaiter = m_gvLoginWaiters.poll();
										  gvLoginWaiter.waitForLogin(true);
									  }
								  }
								  else
								  {
									  // On a non-OK reply every queued waiter is told false, while
									  // m_sessionId is left as it was.
									  while (!m_gvLoginWaiters.isEmpty())
									  {
										  GVLoginWaiter gvLoginWaiter = m_gvLoginWaiters.poll();
										  gvLoginWaiter.waitForLogin(false);
									  }
								  }
								  
								  // Set last, after all waiters have been notified, so later
								  // waitForLogin calls are answered directly from isLoggedIn.
								  m_isLoginPerformed.set(true);
							  }
						  } 
					  }
				);
		
		
		// The caller's callback follows the internal handler in the list.
		callbacks.add(callback);
		
		sendCmd(context,
				context.getString(R.string.login_cmd_name),
				data, 
				LoginCmdResult.class,
				callbacks,
				sslListener);
	}
	
	public void getCameraList(final Context context, 
							  PessResultHandler callback,
							  OnISeeCloudServiceConnection onConnect) throws 
							  									  CertificateException, 
							  									  NoSuchAlgorithmException, 
							  									  KeyStoreException, 
							  									  IOException, 
							  									  KeyManagementException, 
							  									  ExecutionException, 
							  									  InterruptedException
	{		
		// The session commands from here on all follow one pattern: build a data object from
		// m_sessionId and pass it with an OnISeeCloudServiceConnection instead of an SSL handshake
		// listener.
		GetCameraListData data = new GetCameraListData(m_sessionId);

        sendCmd(  context,
				  context.getString(R.string.get_camera_list_cmd_name),
				  data, 
				  GetCameraListCmdResult.class,
				  callback,
				  onConnect);
	}

	public void addCameraAssociation(final Context context,
			  					     int cameraId, 
			  					     int zone,
			  					     PessResultHandler callback,
			  					     OnISeeCloudServiceConnection onConnect) throws 
			  					    		 								CertificateException, 
			  					    		 								NoSuchAlgorithmException, 
			  					    		 								KeyStoreException, 
			  					    		 								IOException, 
			  					    		 								KeyManagementException, 
			  					    		 								ExecutionException, 
			  					    		 								InterruptedException
	{		
		// Adding and removing an association send the same CameraAssociationData with camera id
		// and zone; only the command name differs.
		CameraAssociationData data = new CameraAssociationData(m_sessionId, cameraId, zone);

		sendCmd(context,
				context.getString(R.string.add_camera_association_cmd_name), 
				data, 
				CmdResult.class,
				callback,
				onConnect);
	}
	
	public void removeCameraAssociation(final Context context, 
			  						    int cameraId, 
			  						    int zone,
			  						    PessResultHandler callback,
			  						    OnISeeCloudServiceConnection onConnect) throws 
			  						    									   CertificateException, 
																			   NoSuchAlgorithmException, 
																			   KeyStoreException, 
																			   IOException, 
																			   KeyManagementException, 
																			   ExecutionException, 
																			   InterruptedException
	{		
		CameraAssociationData data = new CameraAssociationData(m_sessionId, cameraId, zone);
		
		sendCmd(context, 
				context.getString(R.string.remove_camera_association_cmd_name), 
			    data, 
				CmdResult.class,
				callback,
				onConnect);
	}

	public void startLive(final Context context, 
			  		      int cameraId,
			  		      PessResultHandler callback,
			  		      OnISeeCloudServiceConnection onConnect) throws 
																		CertificateException, 
																		NoSuchAlgorithmException, 
																		KeyStoreException, 
																		IOException, 
																		KeyManagementException, 
																		ExecutionException, 
																		InterruptedException
	{
		// Starting live reads a StartStreamCmdResult, whereas stopLive and stopPlayback below
		// reuse CameraData with a plain CmdResult.
		CameraData data = new CameraData(m_sessionId, cameraId);
		
		sendCmd(context, 
				context.getString(R.string.start_live_cmd_name), 
			    data, 
				StartStreamCmdResult.class,
				callback,
				onConnect);
	}

	/**
	 * startTime and recordingId are passed through unchanged; no range is checked here.
	 */
	public void startPlayback(final Context context, 
							  int cameraId,
							  long startTime,
							  int recordingId,
							  PessResultHandler callback,
							  OnISeeCloudServiceConnection onConnect) throws 
							  									  CertificateException, 
							  									  NoSuchAlgorithmException, 
							  									  KeyStoreException, 
							  									  IOException, 
							  									  KeyManagementException, 
							  									  ExecutionException, 
							  									  InterruptedException
	{
		// The reply is read as StartPlaybackCmdResult; stopPlayback later needs only the camera
		// id.
		StartPlaybackData data = new StartPlaybackData(m_sessionId, cameraId, startTime, recordingId);
		
		sendCmd(context, 
				context.getString(R.string.start_playback_cmd_name), 
			    data, 
				StartPlaybackCmdResult.class,
				callback,
				onConnect);
	}
	
	public void stopLive(final Context context, 
						 int cameraId,
						 PessResultHandler callback,
						 OnISeeCloudServiceConnection onConnect) throws CertificateException, 
	  	  															    NoSuchAlgorithmException, 
	  	  															    KeyStoreException, 
	  	  															    IOException, 
	  	  															    KeyManagementException, 
	  	  															    ExecutionException, 
	  	  															    InterruptedException
	{
		CameraData data = new CameraData(m_sessionId, cameraId);
		sendCmd(context, 
				context.getString(R.string.stop_live_cmd_name), 
			    data, 
				CmdResult.class,
				callback,
				onConnect);	
	}
	
	public void stopPlayback(final Context context, 
							 int cameraId,
							 PessResultHandler callback,
							 OnISeeCloudServiceConnection onConnect) throws 
							 										CertificateException, 
							 										NoSuchAlgorithmException, 
							 										KeyStoreException, 
							 										IOException, 
							 										KeyManagementException, 
							 										ExecutionException, 
							 										InterruptedException
	{
		CameraData data = new CameraData(m_sessionId, cameraId);
		sendCmd(context, 
				context.getString(R.string.stop_playback_cmd_name), 
			    data, 
				CmdResult.class,
				callback,
				onConnect);
	}

	public void searchHistory(final Context context,
							  int cameraId,
							  int zone,
							  Date from,
							  Date to,
							  PessResultHandler callback,
							  OnISeeCloudServiceConnection onConnect) throws 
							  										CertificateException, 
							  										NoSuchAlgorithmException, 
							  										KeyStoreException, 
							  										IOException, 
							  										KeyManagementException, 
							  										ExecutionException, 
							  										InterruptedException
	{
		// from and to go to SearchHistoryData as Date objects together with camera id and zone; no
		// ordering between them is checked here.
		SearchHistoryData data = new SearchHistoryData(m_sessionId, cameraId, zone, from, to);
		sendCmd(context, 
				context.getString(R.string.search_history_cmd_name), 
			    data, 
				SearchHistoryCmdResult.class,
				callback,
				onConnect);
	}
	
	public void sendPTZ(final Context context, 
						int cameraId, 
						double x, 
						double y,
						double z,
						PessResultHandler callback,
						OnISeeCloudServiceConnection onConnect) throws 
																		CertificateException, 
																		NoSuchAlgorithmException, 
																		KeyStoreException, 
																		IOException, 
																		KeyManagementException, 
																		ExecutionException, 
																		InterruptedException
	{
		// x, y and z go into moveCamData unchanged, and the reply is read as CameraCmdResult
		// rather than plain CmdResult.
		moveCamData data = new moveCamData(m_sessionId, cameraId, x, y, z);
		sendCmd(context, 
				context.getString(R.string.move_cam_cmd_name),
				data, 
				CameraCmdResult.class,
				callback,
				onConnect);	
	}
	
	public void getSnapshot(final Context context, 
							int cameraId,
							PessResultHandler callback,
							OnISeeCloudServiceConnection onConnect) throws 
																			CertificateException, 
																			NoSuchAlgorithmException, 
																			KeyStoreException, 
																			IOException, 
																			KeyManagementException, 
																			ExecutionException, 
																			InterruptedException
	{
		// getSnapshot is keyed on the camera id and getRecordingSnapshot below on a recording id;
		// both read a GetSnapshotCmdResult.
		CameraData data = new CameraData(m_sessionId, cameraId);
		sendCmd(context, 
				context.getString(R.string.get_snapshot_cmd_name),
				data, 
				GetSnapshotCmdResult.class,
				callback,
				onConnect);
	}
	
	public void getRecordingSnapshot(final Context context, 
									 int recordingId,
									 PessResultHandler callback,
									 OnISeeCloudServiceConnection onConnect) throws 
									 				CertificateException, 
									 				NoSuchAlgorithmException, 
									 				KeyStoreException, 
									 				IOException, 
									 				KeyManagementException, 
									 				ExecutionException, 
									 				InterruptedException
	{
		RecordingData data = new RecordingData(m_sessionId, recordingId);
		sendCmd(context, 
				context.getString(R.string.get_recording_snapshot_cmd_name),
				data, 
				GetSnapshotCmdResult.class,
				callback,
				onConnect);		
	}
	
	public void addCamera(final Context context,
						  String cameraName,
						  String address,
						  String username,
						  String password,
						  String xaddr,
						  PessResultHandler callback,
						  OnISeeCloudServiceConnection onConnect) throws 
						  			   CertificateException, 
						  			   InterruptedException, 
						  			   ExecutionException, 
						  			   NoSuchAlgorithmException, 
						  			   KeyStoreException, 
						  			   KeyManagementException, 
						  			   IOException
	{		
		// Uses the CameraSettingsData constructor without a camera id, unlike editCamera, which
		// also passes cameraID.
		CameraSettingsData data = new CameraSettingsData(m_sessionId, cameraName, address, username, password, xaddr);
		sendCmd(context, 
				context.getString(R.string.add_camera_cmd_name),
				data,
				CmdResult.class,
				callback,
				onConnect);		
	}											
	
	public void editCamera(final Context context, 
		  	               int cameraID,
		  	               String cameraName,
		  	               String address,
						   String username,
						   String password,
						   String xaddr,
						   PessResultHandler callback,
						   OnISeeCloudServiceConnection onConnect) throws 
													    CertificateException, 
													    InterruptedException, 
													    ExecutionException, 
													    NoSuchAlgorithmException, 
													    KeyStoreException, 
													    KeyManagementException, 
													    IOException
	{
		// Carries the same settings as addCamera plus the id of the camera being changed.
		CameraSettingsData data = new CameraSettingsData(m_sessionId, 
													 	 cameraID, 
													 	 cameraName, 
													 	 address, 
													 	 username, 
													 	 password, 
													 	 xaddr);
		
		sendCmd(context, 
				context.getString(R.string.edit_camera_cmd_name), 
				data,
				CmdResult.class,
				callback,
				onConnect);
		
	}	
		
	public void removeCamera(final Context context, 
							 int cameraID,
							 PessResultHandler callback,
							 OnISeeCloudServiceConnection onConnect) throws 
							 										CertificateException, 
							 										InterruptedException, 
							 										ExecutionException, 
							 										NoSuchAlgorithmException, 
							 										KeyStoreException, 
							 										KeyManagementException, 
							 										IOException
	{
		CameraData data = new CameraData(m_sessionId, cameraID);	
		sendCmd(context, 
				context.getString(R.string.remove_camera_cmd_name), 
				data,
				CmdResult.class,
				callback,
				onConnect);		
	}
	
	public void getDiscoveredCameras(final Context context,
									PessResultHandler callback,
									OnISeeCloudServiceConnection onConnect) throws 
									CertificateException, 
									InterruptedException, 
									ExecutionException, 
									NoSuchAlgorithmException, 
									KeyStoreException, 
									KeyManagementException, 
									IOException
	{
		// Same payload and result class as getCameraList; only the command name differs.
		GetCameraListData data = new GetCameraListData(m_sessionId);
		sendCmd(context, 
				context.getString(R.string.get_discovered_cameras_cmd_name), 
				data,
				GetCameraListCmdResult.class,
				callback,
				onConnect);
	}

	public void getCameraCapabilities(final Context context,
			int cameraID,
			PessResultHandler callback,
			OnISeeCloudServiceConnection onConnect) throws
			CertificateException,
			InterruptedException,
			ExecutionException,
			NoSuchAlgorithmException,
			KeyStoreException,
			KeyManagementException,
			IOException
	{
		// Capabilities are requested per camera and read as GetCameraCapabilitiesCmdResult.
		CameraData data = new CameraData(m_sessionId, cameraID);
		sendCmd(context,
				context.getString(R.string.get_camera_capabilities_cmd_name),
				data,
				GetCameraCapabilitiesCmdResult.class,
				callback,
				onConnect);
	}
	
	public void getRecordingsInMonth(final Context context,
			 						 int cameraId,
			 						 int month, 
			 						 int year,
			 						 PessResultHandler callback,
			 						 OnISeeCloudServiceConnection onConnect) throws
			 						 			   CertificateException,
			                                       InterruptedException,
			                                       ExecutionException,
			                                       NoSuchAlgorithmException,
			                                       KeyStoreException,
			                                       KeyManagementException,
			                                       IOException
	{
		// month and year are passed as given; unlike getRecordingsInDay, no Calendar conversion or
		// time zone offset is computed here.
		GetRecordingsInMonthData data = new GetRecordingsInMonthData(m_sessionId, cameraId, month, year);
		sendCmd(context, 
				context.getString(R.string.get_recordings_in_month), 
				data,
				GetRecordingsInMonthCmdResult.class,
				callback,
				onConnect);
	}
	
	public void getRecordingsInDay(final Context context,
			 	                   int cameraId,
			 	                   long recordingId,
			 	                   int day, 
			 	                   int month,
			 	                   int year,
			 	                   PessResultHandler callback,
			 	                   OnISeeCloudServiceConnection onConnect) throws
			               CertificateException,
                           InterruptedException,
                           ExecutionException,
                           NoSuchAlgorithmException,
                           KeyStoreException,
                           KeyManagementException,
                           IOException
	{
		// The Calendar starts at the current instant, so the computed date keeps the time of day
		// of the call rather than midnight.
		Calendar c = Calendar.getInstance();	
			
		c.set(Calendar.DAY_OF_MONTH, day);
		// Calendar months count from zero, so a month of 3 becomes Calendar.MONTH 2, which is
		// March, while the payload below still gets the 1-based month. Calendar is lenient by
		// default, so day 31 in a 30-day month rolls over to the first of the next month.
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.YEAR, year);
		
		// Offset of the default zone, in milliseconds, at that date and time, including daylight
		// saving; a zone one hour ahead of UTC with no saving in effect gives 3,600,000.
		long timeZoneOffset = TimeZone.getDefault().getOffset(c.getTimeInMillis());
				
		GetRecordingsInDayData data;
		
		// A recordingId of 0 selects the constructor without it; any other value, including a
		// negative one, is sent.
		if (recordingId != 0)
		{
			data = new GetRecordingsInDayData(m_sessionId, 
						cameraId, 
						recordingId, 
						day, 
						month, 
						year,
						timeZoneOffset);
		}
		else
		{
			data = new GetRecordingsInDayData(m_sessionId, 
					cameraId, 
					day, 
					month, 
					year,
					timeZoneOffset);
		}
		
		sendCmd(context, 
				context.getString(R.string.get_recordings_in_day), 
				data,
				GetRecordingsInDayCmdResult.class,
				callback,
				onConnect);
	}
}
