/*
 * Runs an Apache MINA TCP client that exchanges length-prefixed UTF-8 strings with one host and
 * port, and reports events to a ClientMsgListener. newInstance creates a new client and overwrites
 * the static reference. connectServer then builds the connector on a background thread and stores
 * the session once connected. sendData and closeSocket each start their own thread, so writes and
 * shutdown run asynchronously while sharing connector and mClientChannel. Opening and received
 * text reach handleMessage, and connect or session failures reach handleErrorMessage.
 */
package com.belberex.hp.util.socket;

import android.util.Log;

import com.belberex.hp.util.O2obCommonValues;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.prefixedstring.PrefixedStringCodecFactory;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 主要的功能
 * 
 * newInstance借助mina框架创建客户端，sendData是客户端用于发送数据给服务器，
 * closeSocket是为了Activity需要关闭TCP而释放资源
 * */
public class O2obSocketClient {

	private ConnectFuture connectFuture;

	private NioSocketConnector connector;

	/**
	 * Null until the connect listener sees success, and cleared by closeSocket; sendData writes
	 * through it.
	 */
	private IoSession mClientChannel;

	private String mHost;

	private int mPort;

	private ClientMsgListener mClientListener;

	/**
	 * Holds the client most recently made by newInstance; closeSocket sets it back to null.
	 */
	private static O2obSocketClient mSocketClient = null;

	private static final String TAG = "O2obSocketClient";

	private O2obSocketClient(String host, int port, ClientMsgListener listener) {
		mHost = host;
		mPort = port;
		mClientListener = listener;
	}

	/**
	 * 连接服务器
	 * */
	public void connectServer() {
		Runnable connectRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					connector = new NioSocketConnector();
					// Attempts give up after 60 seconds, with timeouts checked every 10 seconds.
					connector.setConnectTimeoutMillis(1 * 60 * 1000L);
					connector.setConnectTimeoutCheckInterval(10 * 1000L);
					// 设置socket的属性
					connector.getSessionConfig().setReuseAddress(true);
					connector.getFilterChain().addLast("logger", new LoggingFilter()); 	
					DefaultIoFilterChainBuilder filterChain = connector.getFilterChain();
					// Each string is framed with a length prefix, 4 bytes by default, so the
					// server must use the same framing.
					filterChain.addLast("codec", new ProtocolCodecFilter(new PrefixedStringCodecFactory(
																						Charset.forName("UTF-8"))));
					connector.setHandler(new ClientHandler() );
					// connect returns at once, and the outcome arrives later in the listener added
					// below.
					connectFuture = connector.connect(new InetSocketAddress(mHost, mPort));
					// Fires whether or not the connect succeeded; success reaches the listener
					// from sessionOpened, a failed connect is reported here as SETUP_CLIENT_FAIL.
					connectFuture.addListener( new IoFutureListener<IoFuture>() {

						@Override
						public void operationComplete(IoFuture future) {
							if (!((ConnectFuture) future).isConnected()) {
								mClientListener.handleErrorMessage(O2obCommonValues.SETUP_CLIENT_FAIL);
								return;
							}
							Log.e(TAG, "连接成功");
							// sendData writes through this session, so a send issued before this
							// point fails inside sendData and closes the client.
							mClientChannel = future.getSession();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mClientListener.handleErrorMessage(O2obCommonValues.SETUP_CLIENT_FAIL);
				}
			}
		};
		new Thread(connectRunnable).start();
	}

	/**
	 * 新建客户端实例
	 * */
	public synchronized static O2obSocketClient newInstance(String host, int port, ClientMsgListener listener) {

		Log.d(TAG, "newInstance");
		Log.d(TAG, "newInstance, mSocketClient == null, new it");
		Log.d(TAG, "newInstance, host == " + host +"");
		// Each call builds a new client even if one exists; the earlier one is not closed here.
		mSocketClient = new O2obSocketClient(host, port, listener);

		return mSocketClient;
	}

	/**
	 * 客户端发送数据
	 * */
	public void sendData(final Object message){

		Log.d(TAG, "sendData");
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "sendData, new Thread");
				try {
					// MINA's write is asynchronous, so the next log line records the request
					// rather than delivery.
					mClientChannel.write(message);
					Log.d(TAG, "send data: " + message);
				} catch (Exception tr ) {
					Log.d(TAG, "sendData error, exception:" + tr.toString() );
					// Any exception while writing shuts down the whole client through closeSocket.
					closeSocket();
				}
			}
		};
		new Thread( runnable ).start();
	
	}

	/**
	 * 关闭SOCKET的连接
	 * */
	public void closeSocket() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mSocketClient = null;
				
				if (connector != null)
					connector.dispose();

				if (mClientChannel != null && !mClientChannel.isClosing() 
						 ){
					// close(true) closes immediately without waiting for queued writes to flush.
					mClientChannel.close(true);
					mClientChannel = null;
				}
				Log.e(TAG, "connector 资源已释放");
			}
		};
		new Thread(runnable).start();

		
	}


	private class ClientHandler extends IoHandlerAdapter {
		@Override
		public void messageReceived(IoSession session, Object message) throws Exception {
			Log.e(TAG, "收到服务机的信息：" + message);
			// Received data and the SETUP_CLIENT_SUCCESS status both use handleMessage, so
			// listeners tell them apart by content. SETUP_CLIENT_FAIL goes to handleErrorMessage.
			mClientListener.handleMessage(message.toString());
		}

		@Override
		public void messageSent(IoSession session, Object message) throws Exception {
			Log.e(TAG, "client发送信息" + message.toString());
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			Log.e(TAG, "client与:" + session.getRemoteAddress().toString() + "断开连接");

		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
			Log.e(TAG, "IDLE " + session.getIdleCount(status));
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			mClientListener.handleMessage(O2obCommonValues.SETUP_CLIENT_SUCCESS);
		}

		@Override
		public void sessionCreated(IoSession session) throws Exception {
			Log.e(TAG, "client与:" + session.getRemoteAddress().toString() + "建立连接");
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
			Log.e(TAG, "与" + session.getRemoteAddress() + "通信过程中出现错误:[" + cause.getMessage() + "].."
					+ "连接即将关闭....");
			session.close(false);
			// The connector is disposed, so reconnecting needs another connectServer call, which
			// builds a new connector.
			session.getService().dispose();
			mClientListener.handleErrorMessage(O2obCommonValues.SETUP_CLIENT_FAIL);
		}
	}
	
	/**
	 * handleErrorMessage receives SETUP_CLIENT_FAIL; everything else arrives through handleMessage.
	 */
	public interface ClientMsgListener {

		public void handleErrorMessage(String message);

		public void handleMessage(String message);

	}

}
