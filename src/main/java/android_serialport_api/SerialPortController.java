/*
 * Manages up to eight serial ports behind one process-wide controller. Each port has its own
 * parallel group of fields: a lazily opened SerialPort, its input and output streams, a reader
 * thread and a receive Handler. A caller passes a Context to init, registers a Handler with the
 * matching setHandler method, then calls an open method. The open method gets the cached or newly
 * opened port, takes its streams and starts a reader thread, which posts whatever arrives to the
 * Handler with a port-specific what code. Writes go straight to the stored output stream. The
 * close methods release streams and port and reset the fields to null, so a later open starts from
 * scratch.
 */
package android_serialport_api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * 串口控制类
 */
public class SerialPortController {	
	/**
	 * Log tag; in this class only the two body-check reader threads write log lines with it.
	 */
	private static final String TAG = "SerialPortController";

	/**
	 * Main port group: openSerialPort sets the port, both streams and the reader thread together,
	 * and closeSerialPort clears them together. While m_SerialPort is non-null, both getSerialPort
	 * overloads return it without reopening anything.
	 */
	private SerialPort m_SerialPort = null;
	/**
	 * Created once in the constructor and handed out unchanged by getSerialPortFinder.
	 */
	private SerialPortFinder m_SerialPortFinder = null;
	private InputStream m_InputStream = null;
	private OutputStream m_OutputStream = null;
	private ReadThread m_ReadThread = null;
	
	/**
	 * Second port group. closeSerialPortNew clears the port and streams but does not touch
	 * m_ReadThreadNew; the next openSerialPortNew interrupts and replaces that thread.
	 */
	private SerialPort m_SerialPortNew = null;
	private InputStream m_InputStreamNew = null;
	private OutputStream m_OutputStreamNew = null;
	private ReadThreadNew m_ReadThreadNew = null;
	
	/**
	 * Third port group, handled the same way as the second: lazy open, reader thread replaced on
	 * each open, thread left untouched by its close method.
	 */
	private SerialPort m_SerialPortThird = null;
	private InputStream m_InputStreamThird = null;
	private OutputStream m_OutputStreamThird = null;
	private ReadThreadThird m_ReadThreadThird = null;
	
	/**
	 * Fourth port group; same lifecycle as the third, with its own Handler and what code 76.
	 */
	private SerialPort m_SerialPortFourth = null;
	private InputStream m_InputStreamFourth = null;
	private OutputStream m_OutputStreamFourth = null;
	private ReadThreadFourth m_ReadThreadFourth = null;
	
	/**
	 * Body-check group. Its reader thread reads this input stream field anew on every pass instead
	 * of keeping a copy, so clearing the field affects a running reader.
	 */
	private SerialPort m_SerialPortBodyCheck = null;
	private InputStream m_InputStreamBodyCheck = null;
	private OutputStream m_OutputStreamBodyCheck = null;
	private ReadThreadBodyCheck m_ReadThreadBodyCheck = null;
	
	/**
	 * Second body-check group. It is opened only through the preference-key overload, and its
	 * reader sends hex strings instead of raw buffers.
	 */
	private SerialPort m_SerialPortBodyCheck2 = null;
	private InputStream m_InputStreamBodyCheck2 = null;
	private OutputStream m_OutputStreamBodyCheck2 = null;
	private ReadThreadBodyCheck2 m_ReadThreadBodyCheck2 = null;
	
	/**
	 * MDB port group; its reader posts raw buffers with what code 80 and no board type.
	 */
	private SerialPort m_SerialPortMDB = null;
	private InputStream m_InputStreamMDB = null;
	private OutputStream m_OutputStreamMDB = null;
	private ReadThreadMDB m_ReadThreadMDB = null;
	
	/**
	 * Card reader group; opened only through the preference-key overload, and its reader posts raw
	 * buffers with what code 82.
	 */
	private SerialPort m_SerialPortCard = null;
	private InputStream m_InputStreamCard = null;
	private OutputStream m_OutputStreamCard = null;
	private ReadThreadCard m_ReadThreadCard = null;
 	
 	/**
 	 * Set by init. Every preference-key getSerialPort* method reads SharedPreferences through it,
 	 * so those calls throw NullPointerException until init has run.
 	 */
 	private Context mContext = null;
 	
	//串口处理数据的消息
	public static final int SERIAL_PORT_RECEIVE_DATA = 70;
	/**
	 * Each reader thread posts with its own what code, so one Handler registered for several ports
	 * can still tell the sources apart. None of these values collides with the error codes 71 to
	 * 73.
	 */
	public static final int SERIAL_PORT_RECEIVE_DATA_NEW = 74;
	public static final int SERIAL_PORT_RECEIVE_DATA_THIRD = 75;
	public static final int SERIAL_PORT_RECEIVE_DATA_FOURTH = 76;
	public static final int SERIAL_PORT_RECEIVE_DATA_BODYCHECK = 77;	
	public static final int SERIAL_PORT_RECEIVE_DATA_BODYCHECK2 = 78;
	public static final int SERIAL_PORT_RECEIVE_DATA_MDB = 80;
	public static final int SERIAL_PORT_RECEIVE_DATA_CARD = 82;
	public static final int SERIAL_PORT_RECEIVE_NO_DATA = 84;

	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static SerialPortController m_Instance = null;

	/**
	 * Public, so code that constructs the class directly gets a separate controller with its own,
	 * independent set of ports and fields.
	 */
	public SerialPortController() {
		m_SerialPortFinder = new SerialPortFinder();
	}
 	
	/**
	 * Synchronized so that two threads making the first call at the same time still end up with a
	 * single instance.
	 */
	public static synchronized SerialPortController getInstance(){
		if (m_Instance == null){
			m_Instance = new SerialPortController();
		}		
		return m_Instance;
	}

	/**
	 * Stores the Context whose preferences the key-based getters read. It must run before any open
	 * or get call that takes preference keys.
	 */
	public void init(Context context) {
		this.mContext = context;
		
	}

	/**
	 * 获取串口Handler通信消息
	 */
	private Handler m_ReceiveHandler = null;
	/**
	 * One Handler per port group. Each reader thread reads its field every time it has data to
	 * post, so replacing a Handler later redirects the messages that follow.
	 */
	private Handler m_ReceiveHandlerNew = null;
	private Handler m_ReceiveHandlerThird = null;
	private Handler m_ReceiveHandlerFourth = null;
	private Handler m_ReceiveHandlerBodyCheck = null;
	private Handler m_ReceiveHandlerBodyCheck2 = null;
	private Handler m_ReceiveHandlerCard = null;
	private Handler m_ReceiveHandlerMDB = null;
	private Handler m_ReceiveHandlerDgtDsp = null;
	private Handler m_ReceiveHandlerKey = null;
 	
	//串口处理错误消息
	public static final int SERIAL_PORT_SECURITY_ERROR = 72;
	/**
	 * Error codes are sent as empty messages with no arg1 or obj. Only the three main-port open
	 * methods send them, and only to m_ReceiveHandler.
	 */
	public static final int SERIAL_PORT_UNKNOWN_ERROR = 73;
	public static final int SERIAL_PORT_CONFIG_ERROR = 71;
	
	private long lastClickTime = 0;//距上次调用的时间间隔
	/**
	 * Returns the milliseconds since the previous call and records the current time for the next
	 * one. Because lastClickTime starts at 0, the first call returns milliseconds since the epoch.
	 * Example: calls at 5000 ms and 5300 ms return 5000 and then 300.
	 */
	public long getTimeBetween(){
		long timeBetween;
		long time = System.currentTimeMillis();
		timeBetween = time-lastClickTime;
		lastClickTime = time;
		return timeBetween;
	}
		
	private long lastClickTimeNew = 0;
	/**
	 * Same computation as getTimeBetween, but with its own timestamp, so calls to one never change
	 * what the other returns.
	 */
	public long getTimeBetweenNew(){
		long timeBetween;
		long time = System.currentTimeMillis();
		timeBetween = time-lastClickTimeNew;
		lastClickTimeNew = time;
		return timeBetween;
	}
	
	
	/**
	 * 从配置中读取节点路径和波特率并获取串口
	 * @param key_path 节点路径的配置键
	 * @param key_baudrate 波特率的配置键
	 */
	public SerialPort getSerialPort(String key_path, String key_baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		
    	String path;
		int baudrate;
		// A port is opened only when none is cached. Once a port is open, key_path and
		// key_baudrate are ignored and the existing port is returned, so switching to another
		// device needs closeSerialPort first.
		if (m_SerialPort == null)
		{
			// The file name is the package name plus "_preferences", the same file that Android's
			// default shared preferences use.
			SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName()+ "_preferences",Context.MODE_PRIVATE);
			path = sp.getString(key_path, "");
			// Integer.decode accepts decimal, 0x or # hex, and leading-zero octal: "9600" gives
			// 9600, "0x2580" gives 9600, and "011" gives 9. A missing key yields -1, which the
			// check below rejects. A non-numeric value throws NumberFormatException, and no catch
			// block in the open methods catches that exception.
			baudrate = Integer.decode(sp.getString(key_baudrate, "-1"));
			/* Open the serial port */
			if (path.length() == 0 || baudrate == -1)
				throw new InvalidParameterException();
			// If the SerialPort constructor throws, the field stays null, so the next call tries
			// to open the port again.
			m_SerialPort = new SerialPort(new File(path), baudrate, 0);
		}
		return m_SerialPort;
	}
	
	/**
	 * 从配置中读取节点路径和波特率并获取new串口
	 * @param key_path 节点路径的配置键
	 * @param key_baudrate 波特率的配置键
	 */
	public SerialPort getSerialPortNew(String key_path, String key_baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		
    	String path;
		int baudrate;
		// Same lazy rule for the second port: a cached m_SerialPortNew wins over whatever the keys
		// now hold.
		if (m_SerialPortNew == null)
		{
			SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName()+ "_preferences",Context.MODE_PRIVATE);
			path = sp.getString(key_path, "");
			// Missing key gives -1 and then InvalidParameterException; an empty stored path fails
			// the same way.
			baudrate = Integer.decode(sp.getString(key_baudrate, "-1"));
			/* Open the serial port */
			if (path.length() == 0 || baudrate == -1)
				throw new InvalidParameterException();
			// Assigned only after the constructor succeeds, so a failed open leaves nothing
			// cached.
			m_SerialPortNew = new SerialPort(new File(path), baudrate, 0);
		}
		
		return m_SerialPortNew;
	}
	
	/**
	 * 从配置中读取节点路径和波特率并获取Third串口
	 * @param key_path 节点路径
	 * @param key_baudrate 波特速
	 */
	public SerialPort getSerialPortThird(String key_path, String key_baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		
    	String path;
		int baudrate;
		// Third port, same lazy open: the preferences are read only while m_SerialPortThird is
		// null.
		if (m_SerialPortThird == null)
		{
			SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName()+ "_preferences",Context.MODE_PRIVATE);
			path = sp.getString(key_path, "");
			baudrate = Integer.decode(sp.getString(key_baudrate, "-1"));
			/* Open the serial port */
			if (path.length() == 0 || baudrate == -1)
				throw new InvalidParameterException();
			// Opened with the decoded baud rate; a later call with different keys still returns
			// this instance.
			m_SerialPortThird = new SerialPort(new File(path), baudrate, 0);
		}
		return m_SerialPortThird;
	}
	
	/**
	 * 获取其他电子板的串口配置
	 * @param key_path 节点路径
	 * @param key_baudrate 波特率
	 */
	public SerialPort getSerialPortFourth(String key_path, String key_baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		
    	String path;
		int baudrate;
		// Fourth port, same lazy open from preferences.
		if (m_SerialPortFourth == null)
		{
			SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName()+ "_preferences",Context.MODE_PRIVATE);
			path = sp.getString(key_path, "");
			baudrate = Integer.decode(sp.getString(key_baudrate, "-1"));
			/* Open the serial port */
			if (path.length() == 0 || baudrate == -1)
				throw new InvalidParameterException();
			// Cached for every later call to either getSerialPortFourth overload.
			m_SerialPortFourth = new SerialPort(new File(path), baudrate, 0);
		}
		return m_SerialPortFourth;
	}
	
	/**
	 * 从配置中读取节点路径和波特率（默认9600）并获取人体串口
	 * @param key_path 节点路径的配置键
	 * @param key_baudrate 波特率的配置键
	 */
	public SerialPort getSerialPortBodyCheck(String key_path, String key_baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		
    	String path;
		int baudrate;
		// Body-check port, same lazy open as the others but with a different default baud rate.
		if (m_SerialPortBodyCheck == null)
		{
			SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName()+ "_preferences",Context.MODE_PRIVATE);
			path = sp.getString(key_path, "");
			// The default here is "9600", so a missing baud key opens at 9600. The -1 check below
			// only fails when -1 is stored explicitly; an empty path still fails.
			baudrate = Integer.decode(sp.getString(key_baudrate, "9600"));
			/* Open the serial port */
			if (path.length() == 0 || baudrate == -1)
				throw new InvalidParameterException();
			// Cached until closeSerialPortBodyCheck sets the field back to null.
			m_SerialPortBodyCheck = new SerialPort(new File(path), baudrate, 0);
		}
		return m_SerialPortBodyCheck;
	}
	
	/**
	 * 从配置中读取节点路径和波特率（默认9600）并获取人体串口2
	 * @param key_path 节点路径的配置键
	 * @param key_baudrate 波特率的配置键
	 */
	public SerialPort getSerialPortBodyCheck2(String key_path, String key_baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		
    	String path;
		int baudrate;
		// Second body-check port, lazy open with the same 9600 default.
		if (m_SerialPortBodyCheck2 == null)
		{
			SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName()+ "_preferences",Context.MODE_PRIVATE);
			path = sp.getString(key_path, "");
			// Missing key gives 9600 rather than an error; "0x2580" also decodes to 9600.
			baudrate = Integer.decode(sp.getString(key_baudrate, "9600"));
			/* Open the serial port */
			if (path.length() == 0 || baudrate == -1)
				throw new InvalidParameterException();
			m_SerialPortBodyCheck2 = new SerialPort(new File(path), baudrate, 0);
		}
		return m_SerialPortBodyCheck2;
	}
	
	/**
	 * 从配置中读取节点路径和波特率（默认9600）并获取MDB串口
	 * @param key_path 节点路径的配置键
	 * @param key_baudrate 波特率的配置键
	 */
	public SerialPort getSerialPortMDB(String key_path, String key_baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		
    	String path;
		int baudrate;
		// MDB port, lazy open with the 9600 default. This field is shared with the port-based
		// getSerialPortMDB overload.
		if (m_SerialPortMDB == null)
		{
			SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName()+ "_preferences",Context.MODE_PRIVATE);
			path = sp.getString(key_path, "");
			// Missing baud key gives 9600; a non-numeric value throws NumberFormatException out of
			// this method.
			baudrate = Integer.decode(sp.getString(key_baudrate, "9600"));
			/* Open the serial port */
			if (path.length() == 0 || baudrate == -1)
				throw new InvalidParameterException();
			m_SerialPortMDB = new SerialPort(new File(path), baudrate, 0);
		}
		return m_SerialPortMDB;
	}
	
	/**
	 * 从配置中读取节点路径和波特率（默认9600）并获取读卡器串口
	 * @param key_path 节点路径的配置键
	 * @param key_baudrate 波特率的配置键
	 */
	public SerialPort getSerialPortCard(String key_path, String key_baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		
    	String path;
		int baudrate;
		// Card reader port, lazy open with the 9600 default.
		if (m_SerialPortCard == null)
		{
			SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName()+ "_preferences",Context.MODE_PRIVATE);
			path = sp.getString(key_path, "");
			// Same default rule as the body-check ports: a stored "-1" is rejected, a missing key
			// is not.
			baudrate = Integer.decode(sp.getString(key_baudrate, "9600"));
			/* Open the serial port */
			if (path.length() == 0 || baudrate == -1)
				throw new InvalidParameterException();
			m_SerialPortCard = new SerialPort(new File(path), baudrate, 0);
		}
		return m_SerialPortCard;
	}
	
	/**
	 * 按端口和波特率获取串口
	 * @param strPort 端口
	 * @param iBaudrate 波特率
	 */
	public SerialPort getSerialPort(String strPort, int iBaudrate)
			throws SecurityException, IOException, InvalidParameterException {

		// Shares m_SerialPort with the key-based overload. strPort and iBaudrate are used only
		// when nothing is open yet, and this method makes no check on them before passing them on.
		if (m_SerialPort == null)	{
			
			/* Open the serial port */
			m_SerialPort = new SerialPort(new File(strPort), iBaudrate, 0);
		}
		
		return m_SerialPort;
	}
	
	/**
	 * 按端口和波特率获取new串口
	 * @param strPort 端口
	 * @param iBaudrate 波特率
	 */
	public SerialPort getSerialPortNew(String strPort, int iBaudrate)
			throws SecurityException, IOException, InvalidParameterException {

		// Port-based overload for the second port; returns the cached port whenever one exists.
		if (m_SerialPortNew == null)
		{
			/* Open the serial port */
			m_SerialPortNew = new SerialPort(new File(strPort), iBaudrate, 0);
		}

		return m_SerialPortNew;
	}
	
	/**
	 * 按端口和波特率获取Third串口
	 * @param strPort 端口
	 * @param iBaudrate 波特率
	 */
	public SerialPort getSerialPortThird(String strPort, int iBaudrate)
			throws SecurityException, IOException, InvalidParameterException {

		// Port-based overload for the third port; the cached instance wins over the arguments.
		if (m_SerialPortThird == null)
		{
			/* Open the serial port */
			m_SerialPortThird = new SerialPort(new File(strPort), iBaudrate, 0);
		}
		return m_SerialPortThird;
	}
	
	/**
	 * 按端口和波特率获取Fourth串口
	 * @param strPort 端口
	 * @param iBaudrate 波特率
	 */
	public SerialPort getSerialPortFourth(String strPort, int iBaudrate)
			throws SecurityException, IOException, InvalidParameterException {

		// Port-based overload for the fourth port, same caching rule.
		if (m_SerialPortFourth == null)
		{
			/* Open the serial port */
			m_SerialPortFourth = new SerialPort(new File(strPort), iBaudrate, 0);
		}
		return m_SerialPortFourth;
	}
	
	/**
	 * 按端口和波特率获取MDB串口
	 * @param strPort 端口
	 * @param iBaudrate 波特率
	 */
	public SerialPort getSerialPortMDB(String strPort, int iBaudrate)
			throws SecurityException, IOException, InvalidParameterException {

		// Port-based overload for the MDB port; shares the field with the preference-key overload.
		if (m_SerialPortMDB == null)
		{
			/* Open the serial port */
			m_SerialPortMDB = new SerialPort(new File(strPort), iBaudrate, 0);
		}
		return m_SerialPortMDB;
	}

	/**
	 * 获取串口列表
	 */
	public SerialPortFinder getSerialPortFinder() {
		// Returns the same finder instance for the whole life of this controller.
		return m_SerialPortFinder;
	}

	/**
	 * 打开串口
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPort(String key_path, String key_baudrate)
	{
		// The steps run in a fixed order: port, then both streams, then the reader. The reader
		// copies m_InputStream when it starts running, so the streams must be assigned before
		// start.
		try {
			m_SerialPort = getSerialPort(key_path,key_baudrate);
			m_OutputStream = m_SerialPort.getOutputStream();
			m_InputStream = m_SerialPort.getInputStream();
			// An earlier reader is interrupted and dropped. Its loop checks the interrupt flag
			// only between reads, so it may stay in a read on the same stream until that read
			// returns.
			if(m_ReadThread != null) {
				m_ReadThread.interrupt();
				m_ReadThread = null;
			}
			m_ReadThread = new ReadThread();
			m_ReadThread.setName("ReadThread");
			// setRun(true) must come before start, because the loop condition tests the flag on
			// its very first pass.
			m_ReadThread.setRun(true);
			m_ReadThread.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThread.start();
		} catch (SecurityException e) {
			// Errors are reported only when a Handler is already set; otherwise the failure is
			// silent. Fields assigned before the exception keep their new values.
			if (m_ReceiveHandler != null)
				m_ReceiveHandler.sendEmptyMessage(SERIAL_PORT_SECURITY_ERROR);
		} catch (IOException e) {
			if (m_ReceiveHandler != null)
				m_ReceiveHandler.sendEmptyMessage(SERIAL_PORT_UNKNOWN_ERROR);
		} catch (InvalidParameterException e) {
			if (m_ReceiveHandler != null)
				m_ReceiveHandler.sendEmptyMessage(SERIAL_PORT_CONFIG_ERROR);
		}

	}
	
	/**
	 * 打开串口
	 * @param nBoardType
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPort(int nBoardType, String key_path, String key_baudrate)
	{
		// Same sequence as the two-argument overload, with a board type added.
		try {
			m_SerialPort = this.getSerialPort(key_path,key_baudrate);
			m_OutputStream = m_SerialPort.getOutputStream();
			m_InputStream = m_SerialPort.getInputStream();
			if(m_ReadThread != null) {
				m_ReadThread.interrupt();
				m_ReadThread = null;
			}
			m_ReadThread = new ReadThread();
			m_ReadThread.setName("ReadThread");
			m_ReadThread.setRun(true);
			// The board type is set before start so that every message from the first one on
			// carries it in arg2; without this call arg2 is -1.
			m_ReadThread.setBoardType(nBoardType);
			m_ReadThread.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThread.start();
		} catch (SecurityException e) {
			if (m_ReceiveHandler != null)
				m_ReceiveHandler.sendEmptyMessage(SERIAL_PORT_SECURITY_ERROR);
		} catch (IOException e) {
			if (m_ReceiveHandler != null)
				m_ReceiveHandler.sendEmptyMessage(SERIAL_PORT_UNKNOWN_ERROR);
		} catch (InvalidParameterException e) {
			// Bad preference values come back as SERIAL_PORT_CONFIG_ERROR, open failures as
			// SERIAL_PORT_UNKNOWN_ERROR.
			if (m_ReceiveHandler != null)
				m_ReceiveHandler.sendEmptyMessage(SERIAL_PORT_CONFIG_ERROR);
		}		
	}
	
	/**
	 * 打开new串口
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortNew(String key_path, String key_baudrate)
	{
		// Same steps as openSerialPort, but all three exceptions are caught with empty blocks, so
		// no Handler hears about a failure.
		try {
			m_SerialPortNew = this.getSerialPortNew(key_path,key_baudrate);
			m_OutputStreamNew = m_SerialPortNew.getOutputStream();
			m_InputStreamNew = m_SerialPortNew.getInputStream();
			// Any previous second-port reader is interrupted before its replacement starts.
			if(m_ReadThreadNew != null) {
				m_ReadThreadNew.interrupt();
				m_ReadThreadNew = null;
			}
			m_ReadThreadNew = new ReadThreadNew();
			m_ReadThreadNew.setName("ReadThreadNew");
			m_ReadThreadNew.setRun(true);
			m_ReadThreadNew.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadNew.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开new串口
	 * @param nBoardType
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortNew(int nBoardType, String key_path, String key_baudrate)
	{
		// Board-type variant for the second port; failures are swallowed the same way as in the
		// other overload.
		try {
			m_SerialPortNew = this.getSerialPortNew(key_path,key_baudrate);
			m_OutputStreamNew = m_SerialPortNew.getOutputStream();
			m_InputStreamNew = m_SerialPortNew.getInputStream();
			if(m_ReadThreadNew != null) {
				m_ReadThreadNew.interrupt();
				m_ReadThreadNew = null;
			}
			m_ReadThreadNew = new ReadThreadNew();
			m_ReadThreadNew.setName("ReadThreadNew");
			m_ReadThreadNew.setRun(true);
			// Carried in arg2 of each SERIAL_PORT_RECEIVE_DATA_NEW message.
			m_ReadThreadNew.setBoardType(nBoardType);
			m_ReadThreadNew.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadNew.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开Third串口
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortThird(String key_path, String key_baudrate)
	{
		// Opens the third port from preference keys and starts its reader; exceptions are
		// swallowed.
		try {
			m_SerialPortThird = this.getSerialPortThird(key_path,key_baudrate);
			m_OutputStreamThird = m_SerialPortThird.getOutputStream();
			m_InputStreamThird = m_SerialPortThird.getInputStream();
			if(m_ReadThreadThird != null) {
				m_ReadThreadThird.interrupt();
				m_ReadThreadThird = null;
			}
			m_ReadThreadThird = new ReadThreadThird();
			m_ReadThreadThird.setName("ReadThreadThird");
			m_ReadThreadThird.setRun(true);
			m_ReadThreadThird.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadThird.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开Third串口
	 * @param nBoardType
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortThird(int nBoardType, String key_path, String key_baudrate)
	{
		try {
			// Board-type variant for the third port.
			m_SerialPortThird = this.getSerialPortThird(key_path,key_baudrate);
			m_OutputStreamThird = m_SerialPortThird.getOutputStream();
			m_InputStreamThird = m_SerialPortThird.getInputStream();
			if(m_ReadThreadThird != null) {
				m_ReadThreadThird.interrupt();
				m_ReadThreadThird = null;
			}
			m_ReadThreadThird = new ReadThreadThird();
			m_ReadThreadThird.setName("ReadThreadThird");
			m_ReadThreadThird.setRun(true);
			// The third reader puts this value in arg2 of every message.
			m_ReadThreadThird.setBoardType(nBoardType);
			m_ReadThreadThird.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadThird.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开Fourth串口
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortFourth(String key_path, String key_baudrate)
	{
		try {
			// Opens the fourth port from preference keys; the reader is replaced on each call.
			m_SerialPortFourth = this.getSerialPortFourth(key_path, key_baudrate);
			m_OutputStreamFourth = m_SerialPortFourth.getOutputStream();
			m_InputStreamFourth = m_SerialPortFourth.getInputStream();
			if(m_ReadThreadFourth != null) {
				m_ReadThreadFourth.interrupt();
				m_ReadThreadFourth = null;
			}
			m_ReadThreadFourth = new ReadThreadFourth();
			m_ReadThreadFourth.setName("ReadThreadFourth");
			m_ReadThreadFourth.setRun(true);
			m_ReadThreadFourth.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadFourth.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开第四串口
	 * @param nBoardType
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortFourth(int nBoardType, String key_path, String key_baudrate)
	{
		try {
			// Board-type variant for the fourth port.
			m_SerialPortFourth = this.getSerialPortFourth(key_path, key_baudrate);
			m_OutputStreamFourth = m_SerialPortFourth.getOutputStream();
			m_InputStreamFourth = m_SerialPortFourth.getInputStream();
			if(m_ReadThreadFourth != null) {
				m_ReadThreadFourth.interrupt();
				m_ReadThreadFourth = null;
			}
			m_ReadThreadFourth = new ReadThreadFourth();
			m_ReadThreadFourth.setName("ReadThreadFourth");
			m_ReadThreadFourth.setRun(true);
			// The board type reaches the Handler as arg2 of SERIAL_PORT_RECEIVE_DATA_FOURTH.
			m_ReadThreadFourth.setBoardType(nBoardType);
			m_ReadThreadFourth.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadFourth.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开人体串口
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortBodyCheck(String key_path, String key_baudrate)
	{
		try {
			// Opens the body-check port, which defaults to 9600 baud. Its reader needs
			// m_ReceiveHandlerBodyCheck set within about 300 ms of start, or it exits.
			m_SerialPortBodyCheck = this.getSerialPortBodyCheck(key_path, key_baudrate);
			m_OutputStreamBodyCheck = m_SerialPortBodyCheck.getOutputStream();
			m_InputStreamBodyCheck = m_SerialPortBodyCheck.getInputStream();
			if(m_ReadThreadBodyCheck != null) {
				m_ReadThreadBodyCheck.interrupt();
				m_ReadThreadBodyCheck = null;
			}
			m_ReadThreadBodyCheck = new ReadThreadBodyCheck();
			m_ReadThreadBodyCheck.setName("ReadThreadBodyCheck");
			m_ReadThreadBodyCheck.setRun(true);
			m_ReadThreadBodyCheck.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadBodyCheck.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开人体串口
	 * @param nBoardType
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortBodyCheck(int nBoardType, String key_path, String key_baudrate)
	{
		try {
			// Board-type variant for the body-check port; the board type appears as arg2 next to
			// the hex string.
			m_SerialPortBodyCheck = this.getSerialPortBodyCheck(key_path, key_baudrate);
			m_OutputStreamBodyCheck = m_SerialPortBodyCheck.getOutputStream();
			m_InputStreamBodyCheck = m_SerialPortBodyCheck.getInputStream();
			if(m_ReadThreadBodyCheck != null) {
				m_ReadThreadBodyCheck.interrupt();
				m_ReadThreadBodyCheck = null;
			}
			m_ReadThreadBodyCheck = new ReadThreadBodyCheck();
			m_ReadThreadBodyCheck.setName("ReadThreadBodyCheck");
			m_ReadThreadBodyCheck.setRun(true);
			m_ReadThreadBodyCheck.setBoardType(nBoardType);
			m_ReadThreadBodyCheck.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadBodyCheck.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开人体串口2
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortBodyCheck2(String key_path, String key_baudrate)
	{
		try {
			// Opens the second body-check port and starts its 300 ms polling reader.
			m_SerialPortBodyCheck2 = this.getSerialPortBodyCheck2(key_path, key_baudrate);
			m_OutputStreamBodyCheck2 = m_SerialPortBodyCheck2.getOutputStream();
			m_InputStreamBodyCheck2 = m_SerialPortBodyCheck2.getInputStream();
			if(m_ReadThreadBodyCheck2 != null) {
				m_ReadThreadBodyCheck2.interrupt();
				m_ReadThreadBodyCheck2 = null;
			}
			m_ReadThreadBodyCheck2 = new ReadThreadBodyCheck2();
			m_ReadThreadBodyCheck2.setName("ReadThreadBodyCheck2");
			m_ReadThreadBodyCheck2.setRun(true);
			m_ReadThreadBodyCheck2.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadBodyCheck2.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开MDB
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortMDB(String key_path, String key_baudrate)
	{
		try {
			// Opens the MDB port from preference keys; its reader posts raw 512-byte buffers.
			m_SerialPortMDB = this.getSerialPortMDB(key_path, key_baudrate);
			m_OutputStreamMDB = m_SerialPortMDB.getOutputStream();
			m_InputStreamMDB = m_SerialPortMDB.getInputStream();
			if(m_ReadThreadMDB != null) {
				m_ReadThreadMDB.interrupt();
				m_ReadThreadMDB = null;
			}
			m_ReadThreadMDB = new ReadThreadMDB();
			m_ReadThreadMDB.setName("ReadThreadMDB");
			m_ReadThreadMDB.setRun(true);
			m_ReadThreadMDB.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadMDB.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 打开CARD
	 * @param key_path
	 * @param key_baudrate
	 */
	public void openSerialPortCard(String key_path, String key_baudrate)
	{
		try {
			// Opens the card reader port from preference keys.
			m_SerialPortCard = this.getSerialPortCard(key_path, key_baudrate);
			m_OutputStreamCard = m_SerialPortCard.getOutputStream();
			m_InputStreamCard = m_SerialPortCard.getInputStream();
			if(m_ReadThreadCard != null) {
				m_ReadThreadCard.interrupt();
				m_ReadThreadCard = null;
			}
			m_ReadThreadCard = new ReadThreadCard();
			m_ReadThreadCard.setName("ReadThreadCard");
			m_ReadThreadCard.setRun(true);
			// No setPriority call here, so this reader keeps the priority inherited from the
			// thread that creates it.
			m_ReadThreadCard.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 按端口和波特率打开串口
	 * @param strPort
	 * @param iBaudrate
	 */
	public void openSerialPort(String strPort, int iBaudrate)
	{		
		try {
			// Port-based open for the main port; if a port is already cached, strPort and
			// iBaudrate have no effect.
			m_SerialPort = getSerialPort(strPort,iBaudrate);
			m_OutputStream = m_SerialPort.getOutputStream();
			m_InputStream = m_SerialPort.getInputStream();
			if(m_ReadThread != null) {
				m_ReadThread.interrupt();
				m_ReadThread = null;
			}
			m_ReadThread = new ReadThread();
			m_ReadThread.setName("ReadThread");
			m_ReadThread.setRun(true);
			m_ReadThread.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThread.start();
		} catch (SecurityException e) {
			// Same error reporting as the key-based overloads. InvalidParameterException can still
			// reach this catch only if the SerialPort constructor throws it.
			if (m_ReceiveHandler != null)
				m_ReceiveHandler.sendEmptyMessage(SERIAL_PORT_SECURITY_ERROR);
		} catch (IOException e) {
			if (m_ReceiveHandler != null)
				m_ReceiveHandler.sendEmptyMessage(SERIAL_PORT_UNKNOWN_ERROR);
		} catch (InvalidParameterException e) {
			if (m_ReceiveHandler != null)
				m_ReceiveHandler.sendEmptyMessage(SERIAL_PORT_CONFIG_ERROR);
		}
	}
	
	/**
	 * 按端口和波特率打开new串口
	 * @param strPort
	 * @param iBaudrate
	 */
	public void openSerialPortNew(String strPort, int iBaudrate)
	{		
		try {
			// Port-based open for the second port; exceptions are swallowed.
			m_SerialPortNew = this.getSerialPortNew(strPort,iBaudrate);
			m_OutputStreamNew = m_SerialPortNew.getOutputStream();
			m_InputStreamNew = m_SerialPortNew.getInputStream();
			if(m_ReadThreadNew != null) {
				m_ReadThreadNew.interrupt();
				m_ReadThreadNew = null;
			}
			m_ReadThreadNew = new ReadThreadNew();
			m_ReadThreadNew.setName("ReadThreadNew");
			m_ReadThreadNew.setRun(true);
			m_ReadThreadNew.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadNew.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 按端口和波特率打开Third串口
	 * @param strPort
	 * @param iBaudrate
	 */
	public void openSerialPortThird(String strPort, int iBaudrate)
	{
		try {
			// Port-based open for the third port.
			m_SerialPortThird = this.getSerialPortThird(strPort,iBaudrate);
			m_OutputStreamThird = m_SerialPortThird.getOutputStream();
			m_InputStreamThird = m_SerialPortThird.getInputStream();
			if(m_ReadThreadThird != null) {
				m_ReadThreadThird.interrupt();
				m_ReadThreadThird = null;
			}
			m_ReadThreadThird = new ReadThreadThird();
			m_ReadThreadThird.setName("ReadThreadThird");
			m_ReadThreadThird.setRun(true);
			m_ReadThreadThird.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadThird.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 按端口和波特率打开Fourth串口
	 * @param strPort
	 * @param iBaudrate
	 */
	public void openSerialPortFourth(String strPort, int iBaudrate)
	{
		try {
			// Port-based open for the fourth port.
			m_SerialPortFourth = this.getSerialPortFourth(strPort,iBaudrate);
			m_OutputStreamFourth = m_SerialPortFourth.getOutputStream();
			m_InputStreamFourth = m_SerialPortFourth.getInputStream();
			if(m_ReadThreadFourth != null) {
				m_ReadThreadFourth.interrupt();
				m_ReadThreadFourth = null;
			}
			m_ReadThreadFourth = new ReadThreadFourth();
			m_ReadThreadFourth.setName("ReadThreadFourth");
			m_ReadThreadFourth.setRun(true);
			m_ReadThreadFourth.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadFourth.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 按端口和波特率打开MDB
	 * @param strPort
	 * @param iBaudrate
	 */
	public void openSerialPortMDB(String strPort, int iBaudrate)
	{
		try {
			// Port-based open for the MDB port.
			m_SerialPortMDB = this.getSerialPortMDB(strPort,iBaudrate);
			m_OutputStreamMDB = m_SerialPortMDB.getOutputStream();
			m_InputStreamMDB = m_SerialPortMDB.getInputStream();
			if(m_ReadThreadMDB != null) {
				m_ReadThreadMDB.interrupt();
				m_ReadThreadMDB = null;
			}
			m_ReadThreadMDB = new ReadThreadMDB();
			m_ReadThreadMDB.setName("ReadThreadMDB");
			m_ReadThreadMDB.setRun(true);
			m_ReadThreadMDB.setPriority(Thread.MAX_PRIORITY); 
			m_ReadThreadMDB.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}
	
	/**
	 * 关闭串口
	 */
	public void closeSerialPort(){
		//串口、线程及流的关闭
		if(m_OutputStream != null){
			// Each part is checked for null, so calling this before an open or twice in a row
			// skips the parts that are already gone.
			try {
				m_OutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_OutputStream = null;
		}
		if(m_InputStream != null){
			try {
				m_InputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_InputStream = null;
		} 
		// Both close and closeStream are called on the port before the reference is dropped, so a
		// later open creates a new SerialPort.
		if (m_SerialPort != null) {
			m_SerialPort.close();
			m_SerialPort.closeStream();
			m_SerialPort = null;
		}	
		// The interrupt comes after the streams are closed. The loop exits on the flag if a read
		// returns normally, and through the IOException path if the read fails on the closed
		// stream.
		if (m_ReadThread != null){
			m_ReadThread.interrupt();
			m_ReadThread = null;
		}
	}

	
	/**
	 * 关闭new串口
	 */
	public void closeSerialPortNew(){
		//串口及流的关闭
		if(m_OutputStreamNew != null){
			// Closes the second port's output stream first, then its input stream, then the port.
			try {
				m_OutputStreamNew.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_OutputStreamNew = null;
		}
		if(m_InputStreamNew != null){
			try {
				m_InputStreamNew.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_InputStreamNew = null;
		}
		// The reader thread is not interrupted here. m_ReadThreadNew keeps its reference until the
		// next openSerialPortNew replaces it.
		if (m_SerialPortNew != null) {
			m_SerialPortNew.close();
			m_SerialPortNew.closeStream();
			m_SerialPortNew = null;
		}
	}	
	
	/**
	 * 关闭Third串口
	 */
	public void closeSerialPortThird(){
		
		//串口及流的关闭
		if(m_OutputStreamThird != null){
			// Third-port close: streams first, then the port, each step checked for null.
			try {
				m_OutputStreamThird.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_OutputStreamThird = null;
		}
		if(m_InputStreamThird != null){
			try {
				m_InputStreamThird.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_InputStreamThird = null;
		} 
		// Dropping the reference lets the next getSerialPortThird call open a fresh port.
		if (m_SerialPortThird != null) {
			m_SerialPortThird.close();
			m_SerialPortThird.closeStream();
			m_SerialPortThird = null;
		}
	}	
	
	/**
	 * 关闭第四串口
	 */
	public void closeSerialPortFourth(){
		
		//串口及流的关闭
		if(m_OutputStreamFourth != null){
			// Fourth-port close, same order as the others.
			try {
				m_OutputStreamFourth.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_OutputStreamFourth = null;
		}
		if(m_InputStreamFourth != null){
			try {
				m_InputStreamFourth.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_InputStreamFourth = null;
		} 
		if (m_SerialPortFourth != null) {
			m_SerialPortFourth.close();
			m_SerialPortFourth.closeStream();
			m_SerialPortFourth = null;
		}
	}	
	
	/**
	 * 关闭人体串口
	 */
	public void closeSerialPortBodyCheck(){
		
		//串口及流的关闭
		if(m_OutputStreamBodyCheck != null){
			// Body-check close. Because its reader reads m_InputStreamBodyCheck fresh on each
			// pass, setting that field to null ends the reader at its next read through the
			// generic Exception branch.
			try {
				m_OutputStreamBodyCheck.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_OutputStreamBodyCheck = null;
		}
		if(m_InputStreamBodyCheck != null){
			try {
				m_InputStreamBodyCheck.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_InputStreamBodyCheck = null;
		} 
		if (m_SerialPortBodyCheck != null) {
			m_SerialPortBodyCheck.close();
			m_SerialPortBodyCheck.closeStream();
			m_SerialPortBodyCheck = null;
		}
	}	
	
	/**
	 * 关闭MDB
	 */
	public void closeSerialPortMDB(){
		
		//串口及流的关闭
		if(m_OutputStreamMDB != null){
			// MDB close: streams, then port; the MDB reader is not interrupted here.
			try {
				m_OutputStreamMDB.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_OutputStreamMDB = null;
		}
		if(m_InputStreamMDB != null){
			try {
				m_InputStreamMDB.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_InputStreamMDB = null;
		} 
		if (m_SerialPortMDB != null) {
			m_SerialPortMDB.close();
			m_SerialPortMDB.closeStream();
			m_SerialPortMDB = null;
		}
	}	
	
	/**
	 * 关闭读卡器
	 */
	public void closeSerialPortCard(){
		
		//串口及流的关闭
		if(m_OutputStreamCard != null){
			// Card close, same pattern; after it, getSerialPortCard opens a new port.
			try {
				m_OutputStreamCard.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_OutputStreamCard = null;
		}
		if(m_InputStreamCard != null){
			try {
				m_InputStreamCard.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_InputStreamCard = null;
		} 
		if (m_SerialPortCard != null) {
			m_SerialPortCard.close();
			m_SerialPortCard.closeStream();
			m_SerialPortCard = null;
		}
	}	

	/**
	 * 立即写入数据
	 * @param data
	 */
	public void writeDataImmediately(String data) {
		// Does nothing when the main port is not open or data is null. A write failure is printed
		// and not rethrown, so the caller cannot tell it happened.
		if (m_OutputStream != null){
			if (data != null)
			{
				try {
					// getBytes uses the platform default charset, which is UTF-8 on Android, so
					// "AB" becomes the two bytes 0x41 0x42.
					m_OutputStream.write(data.getBytes());//getBytes必须有
					m_OutputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}	
	}
	
	/**
	 * 立即写入new串口
	 * @param data
	 */
	public void writeDataImmediatelyNew(byte[] data) {
		// Writes to the second port; a no-op before openSerialPortNew succeeds.
		if (m_OutputStreamNew != null){
			if (data != null)
			{
				try {
					m_OutputStreamNew.write(data);
					m_OutputStreamNew.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}	
	}
	
	/**
	 * 立即写入数据
	 * @param buffer
	 */
	public void writeDataImmediately(byte[] buffer){
		// Byte-array write to the main port; the bytes go out unchanged, followed by a flush.
		if (m_OutputStream != null){
			if (buffer != null)
			{
				try {
					m_OutputStream.write(buffer);
					m_OutputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}	
	}
	
	/**
	 * 写入Third串口
	 * @param buffer
	 */
	public void writeDataImmediatelyThird(byte[] buffer){
		// Writes to the third port; IOExceptions are printed and swallowed.
		if (m_OutputStreamThird != null){
			if (buffer != null)
			{
				try {
					m_OutputStreamThird.write(buffer);
					m_OutputStreamThird.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}	
	}
	
	/**
	 * 写入第四串口
	 * @param buffer
	 */
	public void writeDataImmediatelyFourth(byte[] buffer){
		// Writes to the fourth port under the same rules.
		if (m_OutputStreamFourth != null){
			if (buffer != null)
			{
				try {
					m_OutputStreamFourth.write(buffer);
					m_OutputStreamFourth.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}	
	}
	
	/**
	 * 写入MDB
	 * @param buffer
	 */
	public void writeDataImmediatelyMDB(byte[] buffer){
		// Writes to the MDB port; silently skipped while the port is closed.
		if (m_OutputStreamMDB != null){
			if (buffer != null)
			{
				try {
					m_OutputStreamMDB.write(buffer);
					m_OutputStreamMDB.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}	
	}

	/**
	 * 设置主串口的接收Handler，打开失败时也通过它发送错误消息
	 * @param handler
	 */
	public void setHandler(Handler handler){
		// This Handler also receives the open-error messages, so it must be set before
		// openSerialPort for failures to be reported.
		m_ReceiveHandler = handler;
	}
	
	/**
	 * 设置new串口的接收Handler
	 * @param receiveHandlerNew
	 */
	public void setHandlerNew(Handler receiveHandlerNew){
		// Receives SERIAL_PORT_RECEIVE_DATA_NEW with arg1 = byte count and obj = the buffer.
		m_ReceiveHandlerNew = receiveHandlerNew;
	}
	
	/**
	 * 设置Third串口的接收Handler
	 * @param receiveHandlerThird
	 */
	public void setHandlerThird(Handler receiveHandlerThird){
		// Receives SERIAL_PORT_RECEIVE_DATA_THIRD messages.
		m_ReceiveHandlerThird = receiveHandlerThird;
	}
	
	/**
	 * 设置第四串口的接收Handler
	 * @param receiveHandlerFourth
	 */
	public void setHandlerFourth(Handler receiveHandlerFourth){
		// Receives SERIAL_PORT_RECEIVE_DATA_FOURTH messages.
		m_ReceiveHandlerFourth = receiveHandlerFourth;
	}
	
	/**
	 * 设置人体串口的接收Handler
	 * @param receiveHandlerBodyCheck
	 */
	public void setHandlerBodyCheck(Handler receiveHandlerBodyCheck){
		// Must be set before the body-check reader's first 300 ms wait ends; if it is still null
		// then, the reader returns and does not restart.
		this.m_ReceiveHandlerBodyCheck = receiveHandlerBodyCheck;
	}
	
	/**
	 * 设置人体串口2的接收Handler
	 * @param receiveHandlerBodyCheck2
	 */
	public void setHandlerBodyCheck2(Handler receiveHandlerBodyCheck2){
		// Same timing rule for the second body-check reader.
		this.m_ReceiveHandlerBodyCheck2 = receiveHandlerBodyCheck2;
	}
	
	/**
	 * 设置读卡器串口的接收Handler
	 * @param receiveHandlerCard
	 */
	public void setHandlerCard(Handler receiveHandlerCard){
		// Receives SERIAL_PORT_RECEIVE_DATA_CARD messages with no board type.
		m_ReceiveHandlerCard = receiveHandlerCard;
	}
	
	/**
	 * 设置MDB串口的接收Handler
	 * @param receiveHandlerMDB
	 */
	public void setHandlerMDB(Handler receiveHandlerMDB){
		// Receives SERIAL_PORT_RECEIVE_DATA_MDB messages with no board type.
		m_ReceiveHandlerMDB = receiveHandlerMDB;
	}
	
	/**
	 * 设置DgtDsp通信Handler
	 * @param receiveHandlerDgtDsp
	 */
	public void setHandlerDgtDsp(Handler receiveHandlerDgtDsp){
		m_ReceiveHandlerDgtDsp = receiveHandlerDgtDsp;
	}
	
	/**
	 * 设置键盘数据通信Handler
	 * @param receiveHandlerKey
	 */
	public void setHandlerKey(Handler receiveHandlerKey){
		m_ReceiveHandlerKey = receiveHandlerKey;
	}
	
	/**
	  * 接收串口数据线程
	  */
	private class ReadThread extends Thread {
		/**
		 * Loop flag. setRun(false) stops the loop only after the current read returns.
		 */
		private boolean bIsRun;
		/**
		 * Stays -1 unless an open overload with nBoardType sets it; it is sent in arg2.
		 */
		private int iBoardType = -1;
		
		public boolean getRun() {
			return bIsRun;
		}
		public void setRun(boolean bIsRun) {
			this.bIsRun = bIsRun;
		}
		
		public void setBoardType(int boardType){
			iBoardType = boardType;
		}

		public void run() {
			super.run();
			// Reads from the stream it started with. Once closeSerialPort closes that stream, the
			// next read fails and run() returns.
			final InputStream inputStream = m_InputStream;
			if (inputStream == null)
				return;
			while (bIsRun && !isInterrupted()) {
				try {
					// A new buffer on every pass is needed because the array itself becomes
					// msg.obj, and the Handler may read it after this loop has moved on. Reusing
					// one array would overwrite data the Handler has not consumed yet.
					byte[] buffer = new byte[512];
					/* Read serial port */
					int size = inputStream.read(buffer);
					// Zero or negative read results post nothing and the loop reads again.
					if (size > 0) {
						if (m_ReceiveHandler != null) {
							Message msg = m_ReceiveHandler.obtainMessage();
							msg.what = SERIAL_PORT_RECEIVE_DATA;
							// Only the first arg1 bytes are valid. For example, a 7-byte read
							// gives arg1 = 7, with buffer[7] to buffer[511] left at zero, so
							// consumers must use arg1 rather than buffer.length.
							msg.arg1 = size;
							msg.arg2 = iBoardType;
							msg.obj = buffer;
							m_ReceiveHandler.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Any read failure ends this thread; only a new open call starts another.
					return;
				}
			}
		}
	}
	
	/**
	  * 接收串口数据线程
	  */
	private class ReadThreadNew extends Thread {
		private boolean bIsRun;
		private int iBoardType = -1;
		
		public boolean getRun() {
			return bIsRun;
		}
		public void setRun(boolean bIsRun) {
			this.bIsRun = bIsRun;
		}
		
		/**
		 * 设置板类型
		 * @param boardType
		 */
		public void setBoardType(int boardType){
			// The value is copied into arg2 of each message from this reader.
			iBoardType = boardType;
		}

		public void run() {
			super.run();
			// Takes the stream current at start; a stream assigned later by another open goes to
			// the new thread, not this one.
			final InputStream inputStream = m_InputStreamNew;
			if (inputStream == null)
				return;
			byte[] buffer;
			while (bIsRun && !isInterrupted()) {
				try {
					// A fresh 512-byte array per read, for the same reason as in ReadThread: the
					// array is handed to the Handler.
					buffer = new byte[512];
					/* Read serial port */
					int size = inputStream.read(buffer);
					if (size > 0) {
						if (m_ReceiveHandlerNew != null) {
							Message msg = m_ReceiveHandlerNew.obtainMessage();
							msg.what = SERIAL_PORT_RECEIVE_DATA_NEW;
							// arg1 carries the number of valid bytes in obj.
							msg.arg1 = size;
							msg.arg2 = iBoardType;
							msg.obj = buffer;
							m_ReceiveHandlerNew.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	
	/**
	  * 接收串口数据线程
	  */
	private class ReadThreadThird extends Thread {
		private boolean bIsRun;
		private int iBoardType = -1;
		
		public boolean getRun() {
			return bIsRun;
		}
		
		public void setRun(boolean bIsRun) {
			this.bIsRun = bIsRun;
		}
		
		/**
		 * 设置板类型
		 * @param boardType
		 */
		public void setBoardType(int boardType){
			iBoardType = boardType;
		}

		public void run() {
			super.run();
			// Copy of the third port's input stream, taken when the thread starts.
			final InputStream inputStream = m_InputStreamThird;
			if (inputStream == null)
				return;
			byte[] buffer;
			while (bIsRun && !isInterrupted()) {
				try {
					// A new array each pass, because msg.obj keeps a reference to it.
					buffer = new byte[512];
					/* Read serial port */
					int size = inputStream.read(buffer);
					if (size > 0) {
						if (m_ReceiveHandlerThird != null) {
							Message msg = m_ReceiveHandlerThird.obtainMessage();
							msg.what = SERIAL_PORT_RECEIVE_DATA_THIRD;
							msg.arg1 = size;
							msg.arg2 = iBoardType;
							msg.obj = buffer;
							m_ReceiveHandlerThird.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException ends the third reader; openSerialPortThird creates a new one.
					return;
				}
			}
		}
	}
	
	/**
	  * 接收串口数据线程
	  */
	private class ReadThreadFourth extends Thread {
		private boolean bIsRun;
		private int iBoardType = -1;
		
		public boolean getRun() {
			return bIsRun;
		}
		
		public void setRun(boolean bIsRun) {
			this.bIsRun = bIsRun;
		}
		
		public void setBoardType(int boardType){
			iBoardType = boardType;
		}

		public void run() {
			super.run();
			// Copy of the fourth port's input stream, taken when the thread starts.
			final InputStream inputStream = m_InputStreamFourth;
			if (inputStream == null)
				return;
			byte[] buffer;
			while (bIsRun && !isInterrupted()) {
				try {
					buffer = new byte[512];
					/* Read serial port */
					int size = inputStream.read(buffer);
					if (size > 0) {
						if (m_ReceiveHandlerFourth != null) {
							Message msg = m_ReceiveHandlerFourth.obtainMessage();
							msg.what = SERIAL_PORT_RECEIVE_DATA_FOURTH;
							msg.arg1 = size;
							// -1 unless the board-type overload of openSerialPortFourth was used.
							msg.arg2 = iBoardType;
							msg.obj = buffer;
							m_ReceiveHandlerFourth.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	
	/**
	  * 接收人体串口数据线程，每300ms读取一次并以十六进制字符串发送
	  */
	private class ReadThreadBodyCheck extends Thread {
		private boolean bIsRun;
		private int iBoardType = -1;
		/**
		 * Reused by bytesToHexString for every conversion and used only by this thread.
		 */
		private StringBuffer sbHex = new StringBuffer("");
		private int iReciveCount = 0;
		
		public boolean getRun() {
			return bIsRun;
		}
		
		public void setRun(boolean bIsRun) {
			this.bIsRun = bIsRun;
		}
		
		public void setBoardType(int boardType){
			iBoardType = boardType;
		}

		public void run() {
			super.run();
			// Checks the field once at start; later passes read the field again, so they see
			// whatever value it holds at that moment.
			if (m_InputStreamBodyCheck == null){
				Log.e(TAG, "ReadThreadBodyCheck m_InputStreamBodyCheck is null");
				return;
			}
			Log.i(TAG, "ReadThreadBodyCheck------bIsRun: "+bIsRun);
			// One 32-byte buffer is reused because its contents become a String before anything is
			// sent. Input longer than 32 bytes is split across several 300 ms passes.
			byte[] buffer = new byte[32]; 
			while (bIsRun && !isInterrupted()) {
				try {
					// The 300 ms pause sets the polling rate. An interrupt during the sleep throws
					// InterruptedException, which the generic catch turns into a return.
					sleep(300);
					// A missing Handler ends the thread for good instead of skipping this pass.
					if(m_ReceiveHandlerBodyCheck == null){
						Log.e(TAG, "ReadThreadBodyCheck run() m_ReceiveHandlerFourth is null");
						return;
					}
					/* Read serial port */
					int size = m_InputStreamBodyCheck.read(buffer);
					if (size > 0) {
						String strRecive = this.bytesToHexString(buffer, size);
						//上一条消息未处理时不再发送
						if(!m_ReceiveHandlerBodyCheck.hasMessages(SERIAL_PORT_RECEIVE_DATA_BODYCHECK)){
							Message msg = m_ReceiveHandlerBodyCheck.obtainMessage();
							msg.what = SERIAL_PORT_RECEIVE_DATA_BODYCHECK;
							msg.arg1 = size;
							msg.arg2 = iBoardType;
							// obj is the uppercase hex text, e.g. "0AFF" for the two bytes 0x0A
							// and 0xFF, and arg1 is the raw byte count, 2 in that case.
							msg.obj = strRecive;
							m_ReceiveHandlerBodyCheck.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					// Unlike the other readers, an IOException here is only logged, and the loop
					// continues with the next sleep.
					Log.e(TAG, "ReadThreadBodyCheck IOException e: " + e);
					e.printStackTrace();
				} catch (Exception e) {
					// Covers InterruptedException from sleep and a NullPointerException once
					// closeSerialPortBodyCheck has cleared the stream field; both end the thread.
					Log.e(TAG, "ReadThreadBodyCheck Exception e: " + e);
					e.printStackTrace();
					return;
				}
			}
		}
		

		/**
		 * bytes转换byte[]成字符串
		 * @param b 字节数组
		 * @param iCount 字节长度
		 * @return 字符串
		 */
		private String bytesToHexString(byte[] b, int iCount) {
			// Clears the shared builder so the output holds only this call's bytes.
			sbHex.delete(0, sbHex.length());
			String stmp = "";
			for (int n=0;n<iCount;n++) {
				// Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 becomes "ff"
				// instead of a sign-extended "ffffffff".
				stmp = Integer.toHexString(b[n] & 0xFF);
				// Single hex digits are padded, so 0x0A becomes "0a" and every byte contributes
				// exactly two characters.
				sbHex.append((stmp.length()==1)? "0"+stmp : stmp);//连接多个字符串
			}
			
			// Uppercased, so {0x0A, 0xFF} gives "0AFF"; a string of n bytes is 2n characters long.
			return sbHex.toString().toUpperCase().trim();
		}
	}
	
	/**
	  * 接收人体串口2数据线程，每300ms读取一次并以十六进制字符串发送
	  */
	private class ReadThreadBodyCheck2 extends Thread {
		private boolean bIsRun;
		private int iBoardType = -1;
		private StringBuffer sbHex = new StringBuffer("");
		private int iReciveCount = 0;
		
		public boolean getRun() {
			return bIsRun;
		}
		
		public void setRun(boolean bIsRun) {
			this.bIsRun = bIsRun;
		}
		
		public void setBoardType(int boardType){
			iBoardType = boardType;
		}

		public void run() {
			super.run();
			// Checked once at start; later reads use the field's value at that moment.
			if (m_InputStreamBodyCheck2 == null){
				Log.e(TAG, "ReadThreadBodyCheck2 m_InputStreamBodyCheck2 is null");
				return;
			}
			Log.e(TAG, "ReadThreadBodyCheck2------bIsRun: "+bIsRun);
			byte[] buffer = new byte[32]; 
			while (bIsRun && !isInterrupted()) {
				try {
					// The same 300 ms polling as the first body-check reader; an interrupt here
					// ends the thread through the generic catch.
					sleep(300);
					if(m_ReceiveHandlerBodyCheck2 == null){
						Log.e(TAG, "ReadThreadBodyCheck2 run() m_ReceiveHandlerBodyCheck2 is null");
						return;
					}
					/* Read serial port */
					int size = m_InputStreamBodyCheck2.read(buffer);
					if (size > 0) {
						String strRecive = this.bytesToHexString(buffer, size);
						//上一条消息未处理时不再发送
						if(!m_ReceiveHandlerBodyCheck2.hasMessages(SERIAL_PORT_RECEIVE_DATA_BODYCHECK2)){
							Message msg = m_ReceiveHandlerBodyCheck2.obtainMessage();
							msg.what = SERIAL_PORT_RECEIVE_DATA_BODYCHECK2;
							msg.arg1 = size;
							msg.arg2 = iBoardType;
							msg.obj = strRecive;
							m_ReceiveHandlerBodyCheck2.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					// Logged only; polling continues after the next sleep.
					Log.e(TAG, "ReadThreadBodyCheck2 IOException e: " + e);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(TAG, "ReadThreadBodyCheck2 Exception e: " + e);
					e.printStackTrace();
					return;
				}
			}
		}
		

		/**
		 * bytes转换byte[]成字符串
		 * @param b 字节数组
		 * @param iCount 字节长度
		 * @return 字符串
		 */
		private String bytesToHexString(byte[] b, int iCount) {
			// Clears the builder owned by this thread before converting.
			sbHex.delete(0, sbHex.length());
			String stmp = "";
			for (int n=0;n<iCount;n++) {
				// Masking keeps each byte in 0 to 255, so it always maps to at most two hex
				// digits.
				stmp = Integer.toHexString(b[n] & 0xFF);
				sbHex.append((stmp.length()==1)? "0"+stmp : stmp);//连接多个字符串
			}
			
			// Returns two uppercase hex characters per byte, e.g. "0AFF" for the bytes 0x0A and
			// 0xFF.
			return sbHex.toString().toUpperCase().trim();
		}
	}
	
	/**
	  * 接收串口数据线程
	  */
	private class ReadThreadMDB extends Thread {
		private boolean bIsRun;
		
		public boolean getRun() {
			return bIsRun;
		}
		
		public void setRun(boolean bIsRun) {
			this.bIsRun = bIsRun;
		}
		
		public void run() {
			super.run();
			// Copy of the MDB input stream, taken when the thread starts.
			final InputStream inputStream = m_InputStreamMDB;
			if (inputStream == null)
				return;
			byte[] buffer;
			while (bIsRun && !isInterrupted()) {
				try {
					// A fresh array each pass, because the Handler keeps msg.obj.
					buffer = new byte[512];
					/* Read serial port */
					int size = inputStream.read(buffer);
					if (size > 0) {
						if (m_ReceiveHandlerMDB != null) {
							Message msg = m_ReceiveHandlerMDB.obtainMessage();
							msg.what = SERIAL_PORT_RECEIVE_DATA_MDB;
							msg.arg1 = size;
							// arg2 is not set for MDB messages, so only what, arg1 and obj carry
							// meaning.
							msg.obj = buffer;
							m_ReceiveHandlerMDB.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A read failure ends the MDB reader.
					return;
				}
			}
		}
	}
	
	/**
	  * 接收串口数据线程
	  */
	private class ReadThreadCard extends Thread {
		private boolean bIsRun;
		
		public boolean getRun() {
			return bIsRun;
		}
		
		public void setRun(boolean bIsRun) {
			this.bIsRun = bIsRun;
		}
		
		public void run() {
			super.run();
			// Copy of the card port's input stream, taken when the thread starts.
			final InputStream inputStream = m_InputStreamCard;
			if (inputStream == null)
				return;
			byte[] buffer;
			while (bIsRun && !isInterrupted()) {
				try {
					// A new 512-byte array per read, because the message keeps a reference to it.
					buffer = new byte[512];
					/* Read serial port */
					int size = inputStream.read(buffer);
					if (size > 0) {
						if (m_ReceiveHandlerCard != null) {
							Message msg = m_ReceiveHandlerCard.obtainMessage();
							msg.what = SERIAL_PORT_RECEIVE_DATA_CARD;
							msg.arg1 = size;
							// As with MDB, no board type is sent; arg1 gives the number of valid
							// bytes in obj.
							msg.obj = buffer;
							m_ReceiveHandlerCard.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException ends the card reader; openSerialPortCard must be called again
					// to resume reading.
					return;
				}
			}
		}
	}
}
