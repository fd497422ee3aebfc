/*
 * Owns the app's single Netty TCP connection and reports its life cycle as broadcast Intents
 * limited to the app's own package. getInstance builds the client once. connect and sendMessage
 * hand work to a three-thread executor, and channelActive and channelInactive update the shared
 * connected and connecting flags. A heartbeat thread started on the first successful connect sends
 * a SyncRequest about every 40 seconds while logged in. destroy shuts the executor, closes the
 * channel and clears the static instance, after which getInstance builds a fresh client.
 */
package com.evletix.chat.socket;

import android.content.Context;
import android.content.Intent;

import com.evletix.chat.socket.SocketMessages.BaseMessage;
import com.evletix.chat.utils.Logger;
import com.evletix.chat.utils.ServerConfig;
import com.evletix.chat.utils.StoragePaths;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sharable because the same instance is added to the pipeline of every channel the bootstrap
 * creates.
 */
@ChannelHandler.Sharable
public class SocketClient extends SimpleChannelInboundHandler<Object> {
    /**
     * Static so MessageSender can reach it. destroy sets it back to null, which MessageSender
     * treats as no client.
     */
    public static SocketClient instance;
    public static final String TAG = "d";
    Context context;
    private ExecutorService executor;
    /**
     * connected gates the heartbeat. connecting blocks a second connect and makes destroy return
     * early until it is cleared.
     */
    private boolean connected = false;
    public boolean connecting = false;
    private boolean destroying = false;
    private Thread heartbeatThread = null;
    private HeartbeatRunnable heartbeatRunnable = null;
    boolean manualClose = false;
    Bootstrap bootstrap;
    EventLoopGroup eventLoopGroup;
    private Channel channel;

    private SocketClient(Context context) {
        this.context = context;
        try {
            // Three threads run both connects and sends. Each send waits up to 5 s for its write,
            // so three slow sends can occupy every thread.
            executor = Executors.newFixedThreadPool(3);
            bootstrap = new Bootstrap();
            eventLoopGroup = new NioEventLoopGroup();
            bootstrap.group(eventLoopGroup);
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000);
            bootstrap.channel(NioSocketChannel.class);
            bootstrap.handler(new ChannelInitializer() {
                @Override
                public final void initChannel(Channel channel) {
                    ChannelPipeline pipeline = ((SocketChannel) channel).pipeline();
                    // Inbound bytes pass through FrameDecoder and outbound objects through
                    // MessageEncoder, with this client last in the pipeline. initChannel runs at
                    // connect time, after getInstance has already set instance.
                    pipeline.addLast(new FrameDecoder(ClassResolvers.cacheDisabled(null)));
                    pipeline.addLast(new MessageEncoder());
                    pipeline.addLast(instance);
                }
            });
            bootstrap.option(ChannelOption.TCP_NODELAY, true);
        } catch (Exception e) {
            Logger.logInfo(TAG, "Exception " + e.toString());
        }
        Logger.logInfo(TAG, "构造");
    }

    public static synchronized SocketClient getInstance(Context context) {
        if (instance == null) {
            instance = new SocketClient(context);
        }
        return instance;
    }

    private synchronized void connectInternal(String ip, int port) {
        try {
            if (isConnected()) {
                return;
            }
            // sync() blocks this executor thread until the connect succeeds or fails, and
            // channelActive may already have stored the channel by then.
            this.channel = bootstrap.connect(new InetSocketAddress(ip, port)).sync().channel();
        } catch (Exception e) {
            // Any failure, including the 30 s connect timeout, clears connecting so that a later
            // connect call is accepted, and broadcasts CONNECT_FAIL.
            Intent intent = new Intent();
            intent.setPackage(this.context.getPackageName());
            intent.setAction("CONNECT_FAIL");
            connecting = false;
            this.context.sendBroadcast(intent);
        }
    }

    public final void connectToConfigured() {
        connect(ServerConfig.host, ServerConfig.port);
    }

    public final void sendMessage(final BaseMessage message) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // Messages queued before the channel is active, or after it closes, are dropped
                // with no broadcast, so callers see neither SEND_SUCCESS nor SEND_TIMEOUT.
                if (channel == null || !channel.isActive()) {
                    return;
                }
                if (message == null) {
                    return;
                }
                // Waits at most 5 s for the write future to complete; if it has not, or the write
                // failed, SEND_TIMEOUT is broadcast.
                ChannelFuture future = channel.writeAndFlush(message);
                boolean sent = future.awaitUninterruptibly(5000L) && future.isSuccess();
                try {
                    if (!sent) {
                        Intent intent = new Intent();
                        intent.setPackage(context.getPackageName());
                        intent.setAction("SEND_TIMEOUT");
                        Logger.logInfo(SocketClient.TAG, "发送失败");
                        context.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setPackage(context.getPackageName());
                        intent.setAction("SEND_SUCCESS");
                        context.sendBroadcast(intent);
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    public final void connect(final String serverHost, final int serverPort) {
        // A call is ignored while a connect is in flight or destroy is running. Otherwise the flag
        // is set before the task is queued, so a second call arriving meanwhile is rejected.
        if (!connecting && !destroying) {
            connecting = true;
            Logger.logInfo(TAG, "connect serverHost =" + serverHost + ", serverPort=" + serverPort);
            executor.submit(new Runnable() {
                public final void run() {
                    connectInternal(serverHost, serverPort);
                }
            });
        }
    }

    public final void destroy() {
        Logger.logInfo(TAG, "user destroy socket");
        // While a connect is in progress, destroy does nothing and the client stays alive.
        if (connecting) {
            return;
        }
        destroying = true;
        // Sends already queued, such as the logout MainActivity sends just before, go out before
        // the channel closes.
        executor.shutdown();
        try {
            // After shutdown, later sendMessage or connect calls on this object throw
            // RejectedExecutionException. An interrupt while waiting is ignored and teardown goes
            // on.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        synchronized (this) {
            if (instance == null) {
                destroying = false;
                return;
            }
            if (instance.channel != null) {
                // connected is cleared and the heartbeat marked stopped before the close, so the
                // loop exits at its next check. The heartbeat thread itself is only dropped, not
                // joined.
                instance.channel.disconnect();
                instance.channel.flush();
                connected = false;
                if (instance.heartbeatRunnable != null) {
                    instance.heartbeatRunnable.stopped = true;
                    instance.heartbeatRunnable = null;
                }
                instance.manualClose = true;
                instance.channel.close();
                instance.heartbeatThread = null;
            }
            // The event loop group is shut down whether or not a channel existed. Clearing
            // instance lets getInstance build a new client.
            eventLoopGroup.shutdownGracefully();
            instance = null;
            connecting = false;
        }
        destroying = false;
        Logger.logInfo(TAG, "user destroy socket complete");
    }

    public final boolean isConnected() {
        Channel current = channel;
        if (current == null) {
            return false;
        } else {
            return current.isActive();
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        // Set before CONNECT_SUCCESS, whose handler sends at once, possibly before connectInternal
        // has stored the channel.
        channel = context.channel();
        Intent intent = new Intent();
        intent.setPackage(this.context.getPackageName());
        intent.setAction("CONNECT_SUCCESS");
        this.context.sendBroadcast(intent);
        Logger.logInfo(TAG, "连接成功");
        // The heartbeat and the connected flag are set up only when ServerAddress has an address;
        // otherwise connecting stays true until channelInactive clears it.
        if (ServerAddress.getInstance().address != null) {
            connecting = false;
            Logger.logInfo(TAG, "连接成功 getSeverAddress!=null");
            connected = true;
            // An existing heartbeat thread is resumed by clearing stopped rather than starting a
            // second one. A new pair is created only when either reference is null.
            if (heartbeatThread != null && heartbeatRunnable != null) {
                Logger.logInfo(TAG, "连接成功 mHeartThread!=null");
                Logger.logInfo(TAG, "心跳包线程状态:" + heartbeatThread.getState().toString());
                if (heartbeatRunnable != null) {
                    heartbeatRunnable.stopped = false;
                    return;
                }
                Logger.logInfo(TAG, "mHeartRunnabel=null");
                return;
            } else {
                heartbeatThread = null;
                heartbeatRunnable = null;
                heartbeatRunnable = new HeartbeatRunnable();
                heartbeatThread = new Thread(heartbeatRunnable);
                heartbeatThread.start();
                return;
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        // Any disconnect, including one caused by destroy or closeSession, marks the user logged
        // out, so MessageSender refuses requests until login is set again.
        StoragePaths.setLoggedIn(false);
        connecting = false;
        Intent intent = new Intent();
        intent.setPackage(this.context.getPackageName());
        intent.setAction("DISCONNECT");
        this.context.sendBroadcast(intent);
        Logger.logInfo(TAG, "连接断开");
        // connected stays true when ServerAddress has an address, so the heartbeat keeps its 40 s
        // loop and relies on its channel.isActive check to skip sending.
        if (ServerAddress.getInstance().address == null) {
            Logger.logInfo(TAG, "连接断开 getSeverAddress=null");
            connected = false;
        }
    }

    public final void closeSession() {
        Logger.logInfo(TAG, "user closeSession socket");
        Channel current = channel;
        if (current != null) {
            // Only closes the channel; channelInactive then broadcasts DISCONNECT, while the
            // executor, heartbeat and instance stay in place.
            current.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable throwable) {
        Intent intent = new Intent();
        intent.setPackage(this.context.getPackageName());
        intent.setAction("CAUGHT_EXCEPTION");
        // Only the cause is attached, so the extra is null for a throwable that has none.
        intent.putExtra("exception", throwable.getCause());
        throwable.getCause();
        this.context.sendBroadcast(intent);
    }

    @Override
    public void messageReceived(ChannelHandlerContext channelHandlerContext, Object msg) {

    }

    /**
     * Runs on its own thread and ends only when stopped is set. It reads this client's connected
     * and channel fields but sends through the static instance.
     */
    public final class HeartbeatRunnable implements Runnable {
        public volatile boolean stopped = false;

        @Override
        public final void run() {
            for (;;) {
                if (stopped) {
                    return;
                }
                // While not connected it polls every 100 ms instead of waiting the full interval.
                if (!connected) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        Logger.logInfo(TAG, "HeartRunnable()未连接");
                        e.printStackTrace();
                    }
                    continue;
                }
                try {
                    // The 40 s wait comes before the send, so the first heartbeat goes out 40 s
                    // after connected turns true. A stop set during the wait takes effect only
                    // after the wait ends.
                    Thread.sleep(40000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (channel != null && channel.isActive() && StoragePaths.isLoggedIn()) {
                    // After destroy clears instance, no heartbeat is sent even while this loop is
                    // still running.
                    if (instance != null && instance.isConnected()) {
                        SocketMessages.BaseMessage message = new SocketMessages.SyncRequest();
                        instance.sendMessage(message);
                    }
                    Logger.logInfo(TAG, "HeartRunnable()发送心跳包");
                }
            }
        }
    }
}
