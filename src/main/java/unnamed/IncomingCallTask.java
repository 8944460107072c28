package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

/**
 * Builds a MilatroCall from an incoming-call message, stores the message under the callId in F,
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
    this.message.decode();
    try
    {
      String callId = this.message.getString("callId");
      MilatroCall currentCall = (MilatroCall) this.milatroClient.D.get(callId);
      // A callId already present in D is ignored, so a repeated notification never produces a
      // second onIncomingCall.
      if (currentCall != null)
        return;
      // Required fields throw JSONException when missing, and then no call is created. The
      // optional fields default to false or "".
      boolean isPtPCall = this.message.getBoolean("peerToPeerCall");
      String fromNumber = this.message.getString("fromNumber");
      String toNumber = this.message.getString("toNumber");
      boolean fromInternal = this.message.optBoolean("fromInternal");
      boolean isVideoCall = this.message.getBoolean("video");
      String fromAlias = this.message.optString("fromAlias", "");
      String toAlias = this.message.optString("toAlias", "");
      String customData = this.message.optString("customDataFromYourServer", "");

      MilatroCall call = new MilatroCall(this.milatroClient, callId, fromNumber, toNumber);
      // h is the negation of fromInternal, so a missing fromInternal makes h true.
      call.h = (!fromInternal);
      call.setVideoCall(isVideoCall);
      call.d = fromAlias;
      call.e = toAlias;
      call.n = false;
      call.q = customData;
      call.t = isPtPCall;

      // The message is stored before the listener runs.
      this.milatroClient.F.put(callId, this.message);

      MilatroConnectionListener connectionListener = this.milatroClient.a_2;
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
