/*
 * Runs one client connection on its own thread: it connects a plain or TLS socket, checks the TLS
 * peer against the expected name, sends an AUTHEN request, then feeds received bytes to
 * ReconnectState.handleData until the stream ends. When the connection ends it closes the socket
 * and reports the disconnect. While the shared ReconnectState still asks to reconnect, it then
 * waits, picks a server from ServerList and starts a replacement thread that it installs in the
 * client. Retry delay and failure flags live in ReconnectState, and the retry counter and server
 * index in the client, so they carry over from thread to thread.
 */
package unnamed;

import android.graphics.Point;
import android.os.Build;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.network.tcpclient.MilatroCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SocketConnectionThread extends Thread
{

  /**
   * Built by the first secure instance and shared by all later ones, so certificates, trust
   * settings and pinned keys given to later constructors are not used while this is non-null.
   */
  public static SSLSocketFactory sslSocketFactory;
  public static HostnameVerifier hostnameVerifier;
  /**
   * Kept in write mode between reads; each read appends to it and compact restores that mode
   * afterwards.
   */
  public final ByteBuffer readBuffer = ByteBuffer.allocateDirect(5 * 1024 * 1024);
  public long lastActivity;
  public int timeout;
  public boolean connected;
  public boolean secure;
  public Socket socket;
  public InetSocketAddress address;
  public InputStream inputStream;
  public OutputStream outputStream;
  public ReconnectState state;
  public String host;


  public SocketConnectionThread(ReconnectState state, String host, int port, boolean secure, String sslAcceptedIP, List<MilatroCertificate> certificates, boolean useSystemTrustStore, List<String> pinnedKeys)
  {
    this(state, new InetSocketAddress(host, port), secure, sslAcceptedIP, certificates, useSystemTrustStore, pinnedKeys);
  }


  public SocketConnectionThread(ReconnectState state, InetSocketAddress address, boolean secure, String sslAcceptedIP, List<MilatroCertificate> certificates, boolean useSystemTrustStore, List<String> pinnedKeys)
  {
    super("io-thread");

    this.timeout = 15000;
    this.connected = false;

    this.lastActivity = System.currentTimeMillis();

    this.address = address;
    this.state = state;
    this.secure = secure;
    // host holds sslAcceptedIP, the name given to the hostname verifier after the handshake, not
    // the address that is connected to.
    this.host = sslAcceptedIP;
    if (secure)
    {
      if (sslSocketFactory == null)
        initSsl(certificates, useSystemTrustStore, pinnedKeys);
      try
      {
        this.socket = sslSocketFactory.createSocket();
      }
      catch (IOException ex)
      {
        Logger.getLogger(SocketConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    else
    {
      this.socket = new Socket();
    }
  }


  /**
   * Sets both statics from one builder; if building the factory throws, the error is logged and
   * sslSocketFactory keeps its old value, while hostnameVerifier is still taken from the builder.
   */
  public final void initSsl(List<MilatroCertificate> certificates, boolean useSystemTrustStore, List<String> pinnedKeys)
  {
    SslSocketFactoryBuilder builder = new SslSocketFactoryBuilder(certificates, useSystemTrustStore, pinnedKeys);
    try
    {
      sslSocketFactory = builder.createSocketFactory();
    }
    catch (NoSuchAlgorithmException ex)
    {
      Logger.getLogger(SocketConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
    }
    catch (KeyManagementException ex)
    {
      Logger.getLogger(SocketConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
    }
    hostnameVerifier = builder.hostnameVerifier;
  }


  @Override
  public final void run()
  {
    boolean startSuccess = true;
    try
    {
      // Blocks for at most timeout milliseconds (15000 as set by the constructor); a timeout or
      // refusal arrives as an IOException and counts as a failed start.
      this.socket.connect(address, this.timeout);
      if (this.secure)
      {
        SSLSocket sock = (SSLSocket) this.socket;
        // startHandshake runs the TLS handshake now rather than on first I/O, so a rejected
        // certificate surfaces here as SSLHandshakeException.
        sock.addHandshakeCompletedListener(new HandshakeListener());
        sock.startHandshake();
        Objects.toString(sock.getSession().getPeerPrincipal());
        // On a name mismatch the socket is closed and an IOException is thrown, which the catch
        // below turns into a failed start, so no AUTHEN is sent.
        if (!hostnameVerifier.verify(host, sock.getSession()))
        {
          try
          {
            if (this.socket.isConnected())
            {
              if (!this.socket.isClosed())
              {
                this.socket.close();
              }
            }
          }
          catch (IOException e)
          {
            Logger.getLogger(SocketConnectionThread.class.getName()).log(Level.SEVERE, null, e);
          }

          throw new IOException("SSL/TLS - Hostname not valid: " + this.host + "; PeerPrincipal: " + sock.getSession().getPeerPrincipal());
        }
      }
      this.inputStream = this.socket.getInputStream();
      this.outputStream = this.socket.getOutputStream();
      this.connected = true;
    }
    catch (IOException e)
    {
      this.address.getHostName();
      this.address.getPort();
      // Report a rejected server certificate to the connection listener
      if ((e instanceof SSLHandshakeException) && (!ClientUtils.isEmpty(e.getMessage())) && (e.getMessage().startsWith("Unacceptable certificate")))
      {
        // The listener is read and called under connectionLock, the same lock the disconnect
        // handling below takes.
        synchronized (StatusListenerRegistry.connectionLock)
        {
          MilatroClient client = this.state.client;
          MilatroConnectionListener connectionListener = client.connectionListener;
          if (connectionListener != null)
            connectionListener.onConnectionError(client, new MilatroError(-101, "Certificate is invalid"));
        }
      }

      startSuccess = false;
    }
    catch (IllegalArgumentException e)
    {
      // An IllegalArgumentException from connect, for example a negative timeout or an endpoint
      // type the socket does not support, also counts as a failed start and the reconnect path
      // below still runs.
      e.getMessage();

      startSuccess = false;
    }

    if ((startSuccess) && (this.socket.isConnected()))
    {
      ReconnectState reconnectState = this.state;
      // A successful connect resets the backoff to 500 ms and the retry counter, so the next
      // outage again waits 500 ms first and retries the current server before moving on.
      reconnectState.retryDelay = 500;

      MilatroClient client = reconnectState.client;
      client.retryCount = 0;

      // Send AUTHEN
      JsonResponse req = new JsonResponse(MessageType.AUTHEN);
      req.put("accesstoken", client.accessToken);
      synchronized (StatusListenerRegistry.lock)
      {
        // Incrementing under lock gives each concurrent request a distinct id.
        req.put("requestId", ++StatusListenerRegistry.lastRequestId);
      }
      req.put("sdkVersion", client.sdkVersion);

      Point size = ClientUtils.getScreenSize(client.context);
      req.put("screenSize", size.x + "x" + size.y);

      req.put("platformVersion", Build.VERSION.RELEASE);
      req.put("deviceName", Build.MODEL);
      req.put("platform", 2);
      req.put("deviceId", client.deviceId);

      // When reuseSession is false, a new session id is built from the device id and the current
      // milliseconds, such as "dev1-123". Otherwise sessionId is reused.
      if (!client.reuseSession)
      {
        client.sessionId = (client.deviceId + "-" + System.currentTimeMillis());
        req.put("sessionId", client.sessionId);
      }
      else
      {
        req.put("sessionId", client.sessionId);
      }
      // With no socketHandler the AUTHEN request is not sent, though the read loop still starts.
      if (client.socketHandler != null)
      {
        client.socketHandler.send(req);
      }
      // Clearing the tried set and the all-failed flag here lets a later full round of failures
      // report -100 again.
      ServerList.triedServers.clear();

      reconnectState.allServersFailed = false;

      // Reads until read returns -1 or throws; a read of 0 bytes just loops again.
      while (this.socket.isConnected())
      {
        int len = -1;
        try
        {
          byte[] bytes = new byte[4096];
          if ((len = this.inputStream.read(bytes)) > 0)
          {
            // The chunk is appended at the write position, flipped so handleData reads from the
            // start, then compacted so bytes handleData leaves unread move to the front for the
            // next read.
            this.readBuffer.put(bytes, 0, len);
            this.readBuffer.flip();
            //handle data
            this.state.handleData(this, this.readBuffer);
            this.readBuffer.compact();
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();
          break;
        }
        if (len < 0)
          break;
      }
    }

    closeConnection();

    ReconnectState rcs = this.state;
    synchronized (StatusListenerRegistry.connectionLock)
    {
      MilatroClient client = rcs.client;
      client.connected = false;

      MilatroConnectionListener connectionListener = client.connectionListener;
      if (connectionListener != null)
        connectionListener.onConnectionDisconnected(client, rcs.reconnect);
      // With the counter at 2 or more, the current server is counted as tried. The -100 error is sent at most once
      // until a successful connect clears allServersFailed.
      if (rcs.client.retryCount >= 2)
      {
        ServerList.markCurrentTried();
        if ((ServerList.triedServers.size() == ServerList.servers.size()) && (!rcs.allServersFailed))
        {
          rcs.allServersFailed = true;
          if (connectionListener != null)
            connectionListener.onConnectionError(rcs.client, new MilatroError(-100, "Failed to connect after retrying all servers"));
        }
      }
      if (rcs.reconnect)
      {
        try
        {
          // The sleep uses the delay before doubling, so after a success the waits run 500, 1000,
          // 2000, 2000 ms; an interrupt only cuts the sleep short and is logged.
          Thread.sleep(rcs.retryDelay);
        }
        catch (InterruptedException ex)
        {
          Logger.getLogger(ReconnectState.class.getName()).log(Level.SEVERE, null, ex);
        }
        // A disconnect() during the sleep ends the reconnecting here.
        if (!rcs.reconnect)
          return;
        rcs.retryDelay *= 2;
        if (rcs.retryDelay > 2000)
          rcs.retryDelay = 2000;
        client = rcs.client;
        int server = client.serverIndex;
        // retryCount counts starts on the current server; at 2 or more the index moves on and the
        // counter becomes -1, which the increment after start turns back into 0. With three
        // servers, index 2 (over size - 2 = 1) wraps to 0, index 0 goes to 1, and -1 goes to 0.
        if (client.retryCount >= 2)
        {
          if ((server == -1) || (server > ServerList.servers.size() - 2))
            server = 0;
          else
            server++;

          client = rcs.client;
          client.serverIndex = server;
          client.retryCount = -1;
        }
        SocketAddress addr;
        if (server == -1)
          addr = ServerList.defaultServer;
        else
          addr = ServerList.servers.get(server);

        ServerList.currentServer = addr;
        String ip = addr.getIp();

        String host = ip;
        /**
         * Detect internet type ipv4 hoac ipv6 **
         */
        String ipv4 = "";
        String ipv6 = "";
        try
        {
          // Keeps the last IPv4 and the last IPv6 address found; if resolution fails both stay
          // empty and the address string is used as given.
          InetAddress[] inetAddresses = InetAddress.getAllByName(host);
          if (inetAddresses != null)
          {
            for (InetAddress inetAddress : inetAddresses)
            {
              if (inetAddress != null)
              {
                if (inetAddress instanceof Inet4Address)
                {
                  ipv4 = inetAddress.getHostAddress();
                }
                else if (inetAddress instanceof Inet6Address)
                {
                  ipv6 = inetAddress.getHostAddress();
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        boolean ipv4Available = false;
        try
        {
          Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
          if (interfaces != null)
          {
            while (interfaces.hasMoreElements())
            {
              NetworkInterface current = interfaces.nextElement();
              Enumeration<InetAddress> addresses = current.getInetAddresses();
              if (addresses != null)
              {
                while (addresses.hasMoreElements())
                {
                  InetAddress localAddress = addresses.nextElement();
                  String hostAddress = localAddress.getHostAddress();
                  if ((hostAddress != null) && (!localAddress.isLoopbackAddress()) && (hostAddress.length() < 17))
                    ipv4Available = true;
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        // With ipv4Available an IPv4 result is preferred, otherwise an IPv6 result; when that
        // family has no result, host keeps the original address string.
        if (ipv4Available)
        {
          if (ipv4.length() > 0)
          {
            host = ipv4;
          }
        }
        else
        {
          if (ipv6.length() > 0)
          {
            host = ipv6;
          }
        }

        ip = host;
        int port = addr.getPort();

        // The replacement shares this thread's ReconnectState and secure flag, and takes the name
        // to verify from the new server's sslAcceptedIP.
        SocketConnectionThread newSocketHolder = new SocketConnectionThread(rcs, ip, port, this.secure, addr.getSslAcceptedIP(), rcs.client.certificates, rcs.client.trustAll, rcs.client.pinnedKeys);

        client = rcs.client;
        // The new thread is installed in the client, its socketHandler and heartbeatThread before it starts.
        client.socketConnection = newSocketHolder;

        if (client.socketHandler != null)
        {
          client.socketHandler.connection = newSocketHolder;
        }
        if (client.heartbeatThread != null)
        {
          client.heartbeatThread.connection = newSocketHolder;
        }
        try
        {
          // This thread ends after starting the replacement; a failure to start is only printed,
          // and retryCount is still incremented.
          newSocketHolder.start();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        rcs.client.retryCount += 1;
      }
    }
  }


  public final void closeConnection()
  {
    // An open socket is closed even before it connects, so that a pending connect fails. The
    // streams are closed whenever they exist.
    if (!this.socket.isClosed())
    {
      try
      {
        this.socket.close();
      }
      catch (IOException ex)
      {
        Logger.getLogger(SocketConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    if (this.inputStream != null)
    {
      try
      {
        this.inputStream.close();
      }
      catch (IOException ex)
      {
        Logger.getLogger(SocketConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    if (this.outputStream != null)
    {
      try
      {
        this.outputStream.close();
      }
      catch (IOException ex)
      {
        Logger.getLogger(SocketConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }


  public final void sendMessage(JsonResponse message)
  {
    // Content is encoded from data as UTF-8 only while length is 0, so a message sent twice reuses
    // its first encoding; if UTF-8 is unsupported the message is dropped.
    if ((message.data != null) && (message.length == 0))
      try
      {
        byte[] content = message.data.toString().getBytes("UTF-8");
        message.content = content;
        message.length = content.length;
      }
      catch (UnsupportedEncodingException e)
      {
        return;
      }
    // The frame is MAGIC, a 4-byte big-endian length, a 2-byte messageType, then content; the
    // extra 8 bytes cover the 4 and 2, leaving room for a 2-byte MAGIC. A 100-byte body gives a
    // 108-byte frame.
    ByteBuffer buffer = ByteBuffer.allocate(message.length + 8);
    buffer.put(JsonResponse.MAGIC);
    buffer.putInt(message.length);
    buffer.putShort(message.messageType);
    buffer.put(message.content);
    buffer.flip();

    byte[] frame = buffer.array();
    int offset = 0;
    int len = buffer.remaining();
    boolean isMessageSent = false;
    // Nothing is written before the stream exists or while the socket is unconnected; a write
    // error is only logged, and the caller is not told either way.
    if ((this.outputStream != null) && (this.socket.isConnected())) {
      try
      {
        this.outputStream.write(frame, offset, len);
        isMessageSent = true;
      }
      catch (IOException ex)
      {
        Logger.getLogger(SocketConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    message.toString();
  }


  public final ReconnectState getReconnectState()
  {
    return state;
  }


  public final boolean isSecure()
  {
    return secure;
  }

}
