package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

/**
 * Builds a MilatroCall from an incoming-call message, stores it by callId in pendingRequests,
 * and notifies the connection listener.
 */
public final class IncomingCallTask implements Runnable
{

  public final JsonResponse message;
  public final MilatroClient milatroClient;


  public IncomingCallTask(JsonResponse message, MilatroClient milatroClient)
  {
    this.message = message;
    this.milatroClient = milatroClient;
  }


  @Override
  public final void run()
  {
    this.message.parse();
    try
    {
      String callId = this.message.getString("callId");
      MilatroCall currentCall = this.milatroClient.calls.get(callId);
      // A callId already present in calls is ignored, so a repeated notification never produces a
      // second onIncomingCall.
      if (currentCall != null)
        return;
      // Required fields throw JSONException when missing, and then no call is created. The
      // optional fields default to false or "".
      boolean isPeerToPeerCall = this.message.getBoolean("peerToPeerCall");
      String fromNumber = this.message.getString("fromNumber");
      String toNumber = this.message.getString("toNumber");
      boolean fromInternal = this.message.optBoolean("fromInternal");
      boolean isVideoCall = this.message.getBoolean("video");
      String fromAlias = this.message.getStringOrDefault("fromAlias", "");
      String toAlias = this.message.getStringOrDefault("toAlias", "");
      String customData = this.message.getStringOrDefault("customDataFromYourServer", "");

      MilatroCall call = new MilatroCall(this.milatroClient, callId, fromNumber, toNumber);
      // isPhoneToApp is !fromInternal, so a missing fromInternal makes isPhoneToApp true.
      call.isPhoneToApp = (!fromInternal);
      call.setVideoCall(isVideoCall);
      call.fromAlias = fromAlias;
      call.toAlias = toAlias;
      call.isCaller = false;
      call.customDataFromYourServer = customData;
      call.isP2P = isPeerToPeerCall;

      // The message is stored before the listener runs.
      this.milatroClient.pendingRequests.put(callId, this.message);

      MilatroConnectionListener connectionListener = this.milatroClient.connectionListener;
      if (connectionListener != null)
      {
        connectionListener.onIncomingCall(call);
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}
