/*
 * Handles the server's reply to a video-track publish request: the requestId picks the waiting
 * local track and StatusListener, a zero result fills the track with the server's ids and
 * publishes it before onSuccess, and any other result goes to onError.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

public final class PublishVideoTrackTask implements Runnable
{
  public final JsonResponse request;
  public final MilatroClient client;


  public PublishVideoTrackTask(JsonResponse request, MilatroClient client)
  {
    this.request = request;
    this.client = client;
  }


  @Override
  public final void run()
  {
    request.parse();
    try
    {
      // Any non-zero r counts as failure and is passed unchanged as the MilatroError code.
      int errorCode = this.request.getInt("r");
      int requestId = this.request.getInt("requestId");

      // The listener is only read here, not removed from the registry.
      StatusListener listener = StatusListenerRegistry.listeners.get(requestId);

      if (errorCode == 0)
      {
        MilatroVideoTrack localTrack = this.client.pendingPublishTracks.get(requestId);
        // The entry is removed by key, so a repeated reply finds nothing.
        this.client.pendingPublishTracks.remove(requestId);

        String trackId = this.request.getString("serverTrackId");
        String roomId = this.request.getString("roomId");
        String serverPcId = this.request.getString("serverPcId");

        // A success reply with no pending track still reports success to the listener.
        if (localTrack != null)
        {
          localTrack.userId = this.client.getUserId();
          localTrack.roomId = roomId;
          localTrack.serverTrackId = trackId;
          localTrack.serverPcId = serverPcId;

          localTrack.publish(client.context);
        }

        if (listener != null)
        {
          listener.onSuccess();
        }
      }
      else if (listener != null)
      {
        String message = this.request.getStringOrDefault("message", "Failed to publish the video track");
        listener.onError(new MilatroError(errorCode, message));
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}
