/*
 * Keeps a stored OAuth access token from expiring. checkAndRefreshToken starts a background task
 * when the network is available, or else registers a connectivity receiver that unregisters itself
 * and retries once a connection appears. The task takes the current time from NTP servers, falling
 * back to the device clock, and reads the stored authorization. If the access token expires within
 * 8 hours and a refresh token is stored, it requests new tokens; otherwise it schedules an alarm 8
 * hours before expiry. A successful refresh saves the new authorization and refresh token and
 * schedules the alarm from the new expiry, while a failed one schedules it 8 hours ahead.
 */
package com.braririo.android.microcoding_air.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.NetworkConfig;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.lib.api.ApiClient;
import com.braririo.lib.api.ApiConfig;
import com.braririo.lib.nuwaoauthjavaclient.api.OAuthService;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthAuthorize;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthToken;
import com.braririo.lib.nuwaoauthjavaclient.jwtparser.JsonWebToken;
import com.braririo.lib.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unchecked")
public class TokenManager {
    /**
     * Servers are tried in array order by fetchNetworkTime, and the first one that answers wins.
     */
    private final static String[] ntpServers = {"pool.ntp.org", "ntp02.oal.ul.pt", "ntp04.oal.ul.pt", "ntp04.oal.ul.pt", "ntp.xs4all.nl"};

    private static TokenManager instance = null;
    private Context context;
    private SettingsManager settings;
    /**
     * Tracks whether connectivityReceiver is registered, so that checkAndRefreshToken registers it
     * at most once while the network stays down.
     */
    private boolean receiverRegistered;
    /**
     * Sent as the OAuth grant type in the refresh request.
     */
    private String refreshTokenKey = "refresh_token";

    /**
     * Only the application context is kept, and that context must be a KGApplication or the cast
     * throws ClassCastException.
     */
    private TokenManager (Context context)
    {
        this.receiverRegistered = false;
        this.context = context.getApplicationContext();
        this.settings = ((KGApplication)context.getApplicationContext()).getSettings();
    }

    /**
     * Only the first caller's context is used, and the contexts passed in later calls are ignored.
     */
    public static TokenManager getInstance(Context context)
    {
        if (instance==null) {
            synchronized (TokenManager.class) {
                if(instance==null) {
                    instance = new TokenManager(context);
                }
            }
        }
        return instance;
    }

    // network ///////////////////////////////////////////////////////////////////////////////
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        // Broadcasts that arrive while still disconnected are ignored. The receiver is
        // unregistered and its flag cleared before checkAndRefreshToken runs, so that call may
        // register it again if NetworkUtils still reports no network.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isConnected() ) {
                TokenManager.this.context.unregisterReceiver(connectivityReceiver);
                receiverRegistered = false;
                checkAndRefreshToken();
            }
        }

        public boolean isConnected() {
            ConnectivityManager cm =
                    (ConnectivityManager)TokenManager.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null active network means there is no default network, so this counts as
            // disconnected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return (activeNetwork != null && activeNetwork.isConnected());
        }
    };

    public void checkAndRefreshToken(){
        if(isNetworkReady()){
            Logger.debug("network is ready, start check token");
            // Each call while the network is ready starts a new task, and the NTP queries and the
            // refresh run off the calling thread.
            new RefreshTokenTask().execute();
        }else {
            Logger.debug("network is not ready");
            if(!receiverRegistered){
                // The receiver is registered on the application context, so it outlives any
                // activity that triggered the check.
                this.context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                receiverRegistered = true;
            }
        }
    }

    boolean isNetworkReady(){
        return NetworkUtils.isNetworkAvailable(this.context);
    }

    /**
     * Each server gets a 30 s socket timeout, so five failing servers can block for minutes. The
     * value returned is the server clock when the request arrived, in Unix milliseconds; if no
     * server answers, the device clock is returned instead.
     */
    private long fetchNetworkTime(){
        NtpClient client = new NtpClient();
        for (String ntpServer : ntpServers) {
            boolean ok = client.queryServer(ntpServer, 30000);
            if (ok){
                return client.serverTime;
            }
        }
        Logger.debug("get time fail");
        return System.currentTimeMillis();
    }

    // token /////////////////////////////////////////////////////////////////////////////////////
    public static class TokenApi extends ApiClient<OAuthService>  {

        /**
         * The constructor is protected, so instances are created through TokenApiFactory.build().
         */
        protected TokenApi(Class<OAuthService> service, ApiConfig factory) {
            super(service, factory);
        }

        public io.reactivex.Observable<NuwaOAuthToken> requestRefreshToken (
                String clientId,
                String clientSecret,
                String grantType,
                String refreshToken){
            return service.refreshToken(clientId, clientSecret, grantType, refreshToken);
        }

        public static class TokenApiFactory extends ApiClient.Builder {

            /**
             * This is the Builder's creation hook, and newService lets a subclass return a
             * different TokenApi.
             */
            @Override
            protected Object create(ApiConfig callAdapter) {
                return newService(callAdapter);
            }

            protected TokenApi newService(ApiConfig callAdapter){
                return new TokenApi(OAuthService.class, callAdapter);
            }
        }
    }

    /**
     * Runs the NTP lookup and the refresh check in the background. The String params are ignored.
     */
    private class RefreshTokenTask extends AsyncTask< String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            long now = fetchNetworkTime();
            refreshTokenIfNeeded(now);
            return null;
        }
    }

    private void refreshTokenIfNeeded(long now){
        // Without a stored authorization the method stops, and no alarm is scheduled.
        NuwaOAuthAuthorize auth = settings.get(SettingKeys.AUTHORIZE);
        if(auth == null){
            Logger.debug("NuwaOAuthAuthorize is empty");
            return;
        }
        // The expiry is read from the access token's JWT claims, not from any stored field.
        JsonWebToken jwt = new JsonWebToken(auth.getAccessToken());
        Date expAt = jwt.getExpiresAt();
        Date current = new Date(now);

        Logger.debug("expAt = "+expAt.toString());
        Logger.debug("current = "+current.toString());

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/HH:mm");
        Date expiresAt = new Date(now - expAt.getTime());

        Logger.debug("token expires in "+sdf.format(expiresAt));

        String refreshToken = settings.get(SettingKeys.REFRESH_TOKEN);
        Log.d("TokenManager", "refreshToken: "+(TextUtils.isEmpty(refreshToken) ? "empty" : "present"));
        // Without a refresh token the method also stops without scheduling an alarm.
        if(TextUtils.isEmpty(refreshToken))
            return;

        // 28800000 ms is 8 hours. For example, with expiry at 20:00 and now at 10:00 there are 10
        // h left, so there is no refresh and the alarm is set for 12:00; at 13:00 only 7 h are
        // left, so a refresh starts.
        if (!needsRefresh(current,expAt)){
            Logger.debug("no Need Refresh");
            registerRefreshAlarm(expAt.getTime() - 28800000L); // 8 hours before expiry
            return;
        }

        Logger.debug("start Refresh");

        // A new client is built on every refresh, and the host string carries the API path as
        // well.
        TokenApi api = (TokenApi) new TokenApi.TokenApiFactory()
                .setProtocol(NetworkConfig.protocol)
                .setHost("api.vendor.example/v1")
                .setPort(-1)
                .setDebug(true)
                .build();
        // subscribeOn(io) moves the HTTP call off the task thread, and observeOn(main) runs both
        // callbacks and the settings writes on the main thread.
        api.requestRefreshToken("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", refreshTokenKey, refreshToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NuwaOAuthToken>() {
                    @Override
                    public void accept(NuwaOAuthToken response) throws Exception {
                        Logger.debug("refreshToken success");

                        NuwaOAuthAuthorize mAuth = AuthorizeUtils.authorizeFromToken(response);

                        // The authorization and refresh token are replaced together, so the next
                        // check sees a matching pair.
                        settings.set(SettingKeys.AUTHORIZE, mAuth);
                        settings.set(SettingKeys.REFRESH_TOKEN, response.getRefreshToken());

                        JsonWebToken jwt = new JsonWebToken(mAuth.getAccessToken());
                        Date expAt = jwt.getExpiresAt();
                        // The alarm is scheduled from the new token's expiry. If that token
                        // already lives for less than 8 hours, the time is in the past and
                        // AlarmManager fires it right away.
                        registerRefreshAlarm(expAt.getTime() - 28800000L); // 8 hours before expiry
                    }
                }, new Consumer<Throwable>(){
                    @Override
                    public void accept(Throwable error) throws Exception {
                        Logger.debug("refreshToken fail");
                        // The retry uses the device clock, not the NTP time, and fires 8 hours
                        // from now.
                        registerRefreshAlarm(System.currentTimeMillis() + 8 * 60 * 60 * 1000); // 8 hours
                    }
                });
    }

    private boolean needsRefresh(Date current, Date expAt) {
        // The result is negative for an expired token, which also counts as needing a refresh.
        long leftTimeMilli = expAt.getTime() - current.getTime();
        // refresh before expire in 8hours
        return (leftTimeMilli < 28800000L)?true:false;
    }

    /**
     * Schedules one wake-up broadcast to CheckTokenReceiver at timeMillis, which is wall-clock
     * Unix milliseconds.
     */
    void registerRefreshAlarm(long timeMillis) {

        Logger.debug("register alarm time="+(new SimpleDateFormat("MM/dd/HH:mm").format(new Date(timeMillis))));

        // A fixed request code and an identical Intent make PendingIntent match the earlier one,
        // so set() replaces the old alarm instead of adding another.
        int id = 1;

        Intent intent = new Intent(this.context, CheckTokenReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this.context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Override exist alarm, IMPORTANT: Pending Intent must be exactly the same
        AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time, though on newer platform versions
        // set() may deliver the alarm late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, pIntent);
    }

    /**
     * ntp class
     */
    private static class NtpClient {
        /**
         * These fields are filled by the last successful queryServer call, and fetchNetworkTime
         * reads only serverTime.
         */
        private long roundTripDelay = 0;
        public long serverTime = 0;
        private long sampleTime = 0;
        private long correctedTime = 0;

        /**
         * Sends one 48-byte NTP client request to UDP port 123 and waits up to timeout ms for the
         * reply. Any failure, such as DNS, timeout or I/O, is logged and gives false with the
         * fields unchanged.
         */
        public boolean queryServer(String ntpServer, int timeout) {
            boolean result = false;
            try {
                DatagramSocket socket = new DatagramSocket();
                socket.setSoTimeout(timeout);

                InetAddress address = InetAddress.getByName(NetworkConfig.resolve(ntpServer));
                // Connected, so an unreachable server fails at once instead of after the timeout.
                socket.connect(address, 123);

                // 48 bytes is the size of a basic NTP packet without extensions.
                byte[] buf = new byte[48];

                DatagramPacket packet =  new DatagramPacket(buf, buf.length, address, 123);

                // 0x1b sets leap indicator 0, version 3 and mode 3 (client) in the first header
                // byte.
                buf[0] = 0x1b;

                long now = System.currentTimeMillis();
                // nanoTime is monotonic, so the elapsed time it gives is not affected by
                // wall-clock changes during the exchange.
                long nowNano = System.nanoTime() / 1000l;  //NanoTime has very up-to-date interval
                // The local time goes into the transmit field at byte 40, and the server echoes it
                // back in the originate field at byte 24.
                writeTimestamp(buf, 40, now);

                socket.send(packet);

                // The reply is read into the same buffer, overwriting the request.
                packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);

                long nowNanoAfter = System.nanoTime() / 1000l;
                // The elapsed time between send and receive, in nanoTime/1000 units, which are
                // microseconds.
                long offsetNano = nowNanoAfter - nowNano; //actual delay in reality
                now = now + offsetNano;

                socket.close();

                // Offsets 24, 32 and 40 hold the originate, receive and transmit timestamps of the
                // reply, each converted to Unix milliseconds.
                long originTime = readTimestamp(buf, 24);
                long reveiveTime = readTimestamp(buf, 32);
                long transmitTime = readTimestamp(buf, 40);

                long roundTripTime = offsetNano - (transmitTime - reveiveTime );
                long correctedTime = now + ((reveiveTime - originTime + transmitTime - now) / 2);

                this.correctedTime = correctedTime;
                // The server's receive timestamp is its clock at the moment the request arrived.
                this.serverTime = reveiveTime;
                this.sampleTime = nowNanoAfter;
                this.roundTripDelay = roundTripTime;

                result = true;
            } catch (Exception e) {
                Log.d("TokenManager", ""+e);
            }
            return result;
        }

        /**
         * Java bytes are signed, so each negative byte is mapped to 128..255 before the four are
         * combined big-endian into an unsigned value held in a long. For example, bytes 0x80 00 00
         * 01 give b1 = -128, which becomes 128, and the result is 2147483649.
         */
        private long readUint32(byte[] buffer, int pos) {
            int b1 = buffer [pos];
            int b2 = buffer [pos+1];
            int b3 = buffer [pos+2];
            int b4 = buffer [pos+3];

            if((b1 & 0x80) == 0x80) { b1 = 0x80 + (b1 & 0x7f); }
            if((b2 & 0x80) == 0x80) { b2 = 0x80 + (b2 & 0x7f); }
            if((b3 & 0x80) == 0x80) { b3 = 0x80 + (b3 & 0x7f); }
            if((b4 & 0x80) == 0x80) { b4 = 0x80 + (b4 & 0x7f); }

            return  ((long)b1 << 24) + ((long)b2 << 16) + ((long)b3 << 8) + b4;
        }

        private long readTimestamp(byte[] buffer, int pos) {
            long seconds = readUint32(buffer, pos);
            long fractions = readUint32(buffer, pos+4);
            // An NTP timestamp is 32 bits of seconds since 1900 plus a 32-bit binary fraction.
            // Subtracting 2208988800 s moves it to the Unix epoch, and fraction * 1000 / 2^32
            // gives milliseconds, so a fraction of 0x80000000 adds 500 ms.
            return  ((seconds - 2208988800L) * 1000)+((fractions * 1000l) / 0x100000000L);
        }

        private void writeTimestamp(byte[] buffer, int pos, long time) {
            long seconds = time / 1000;
            long ntpSeconds = seconds + 2208988800L;
            buffer[pos++] = (byte)(ntpSeconds >> 24);
            buffer[pos++] = (byte)(ntpSeconds >> 16);
            buffer[pos++] = (byte)(ntpSeconds >> 8);
            buffer[pos++] = (byte)(ntpSeconds >> 0);

            // The millisecond remainder becomes a 32-bit fraction. For time = 1500, seconds is 1
            // and the fraction is 2^32 * 500 / 1000 = 0x80000000, which writes the bytes 80 00 00.
            long fraction = 0x100000000L * (time - 1000L * seconds) / 1000;
            buffer[pos++] = (byte)(fraction >> 24);
            buffer[pos++] = (byte)(fraction >> 16);
            buffer[pos++] = (byte)(fraction >> 8);
            // The top 24 bits of the fraction already resolve far below 1 ms, so the lowest byte
            // holds no millisecond information and gets a random value.
            buffer[pos++] = (byte)(Math.random() * 255.0);
        }
    }
}
