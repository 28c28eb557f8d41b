/*
 * A process-wide singleton that binds to a remote vending service, fetches an IYsVending binder
 * from the service's binder pool, and forwards ship, pay, message and query calls to it.
 * initialize must be called first, because it stores the context and init map and starts binding.
 * On each connection, every locally held listener is re-registered, and one second later init is
 * called on the remote. If init returns 0, isAuthSuccess is set. Disconnects, binder death and
 * setup exceptions schedule a rebind after two seconds, while the listener list survives across
 * reconnections. While no pool is held, forwarding calls return without effect, or return -1 or an
 * empty map.
 */
package com.ys.libvending

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.ys.vending.IBinderPool
import com.ys.vending.IYsVending

class YsVendingIF{

    /**
     * This is the wait before each rebind attempt scheduled after a disconnect, a binder death or
     * a failed setup.
     */
    private val AIDL_CONNECT_DELAY_MILLIS: Long = 2000

    private val TAG = "YsVendingIF"
    private var m_context: Context? = null
    private var m_initMap: MutableMap<String, Any>? = null
    /**
     * Set once by the first initialize and never cleared, so later initialize calls never bind
     * again.
     */
    private var m_isInited = false
    private var m_isAuthSuccess = false
    /**
     * The delayed init and rebind runnables run on the main thread through this handler.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())
    private var mBinderPool: IBinderPool? = null
    private var mServiceConnect = false

    /**
     * Listeners are kept locally so they can be registered again on the fresh remote after every
     * reconnect.
     */
    private val mListenerList: MutableList<YsVendingListener> = ArrayList<YsVendingListener>()
    /**
     * Unregisters each listener from the old remote, catching any RemoteException, and then
     * schedules a rebind. If the remote lookup through the pool already returns null, this
     * callback neither unregisters nor reschedules.
     */
    private val mDeathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            println("$TAG binderDied")
            val remote = ysVendingRemote
            if (remote != null) {
                try {
                    for (listener in mListenerList) {
                        remote.unregisterListener(listener)
                    }
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    println(TAG + " mDeathRecipient RemoteException e:" + e)
                }
                remote.asBinder().unlinkToDeath(this, 0)
                mHandler.postDelayed(object : Runnable {
                    override fun run() {
                        if (m_context != null) {
                            connectService()
                        }
                    }
                }, AIDL_CONNECT_DELAY_MILLIS)
            }
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            println("$TAG onServiceConnected() name: $name")
            try {
                mServiceConnect = true
                mBinderPool = IBinderPool.Stub.asInterface(service)
                val remote = ysVendingRemote
                if (remote == null) {
                    println(TAG + " onServiceConnected mIYsVendingRemote is null")
                    return
                }
                // The death recipient is linked to the pool binder received here.
                service.linkToDeath(mDeathRecipient, 0)
                // Each listener is unregistered before it is registered, so a listener the remote
                // still holds is not added twice.
                for (listener in mListenerList) {
                    val finalRemote = remote
                    val finalListener: YsVendingListener = listener
                    finalRemote.unregisterListener(finalListener)
                    finalRemote.registerListener(finalListener)
                }
                // 初始化
                mHandler.postDelayed(object : Runnable {
                    // The runnable calls init one second after connecting, passing the map given
                    // to initialize. Only a return of 0 sets m_isAuthSuccess; another code, null
                    // or a RemoteException leaves the flag as it was, and it is never reset to
                    // false.
                    override fun run() {
                        var iInitResult: Int? = null
                        // The service may have died in the meantime; its rebind inits again.
                        try {
                            iInitResult = remote?.init(m_initMap)
                        } catch (e: RemoteException) {
                            println(TAG + " onServiceConnected init RemoteException e: " + e)
                        }
                        println(TAG + " onServiceConnected iInitResult " + iInitResult)
                        if (iInitResult != null && iInitResult == 0) {
                            m_isAuthSuccess = true
                        }
                    }
                }, (1 * 1000).toLong())
            } catch (e: RemoteException) {
                e.printStackTrace()
                println(TAG + " onServiceConnected() RemoteException e: " + e)
            } catch (e: Exception) {
                println(TAG + " onServiceConnected() Exception e: "+e)
                m_context?.unbindService(this)
                // 重新绑定
                mHandler.postDelayed(object : Runnable {
                    override fun run() {
                        if (m_context != null) {
                            connectService()
                        }
                    }
                }, AIDL_CONNECT_DELAY_MILLIS)
            }
        }

        // Clearing the pool makes every forwarding call return its empty or -1 result until
        // onServiceConnected runs again.
        override fun onServiceDisconnected(name: ComponentName) {
            println("$TAG onServiceDisconnected() name: $name")
            // 连接已丢失
            mBinderPool = null
            mServiceConnect = false
            // 重新绑定
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    if (m_context != null) {
                        connectService()
                    }
                }
            }, AIDL_CONNECT_DELAY_MILLIS)
        }
    }

    /**
     * The holder object creates the single instance the first time Helper is accessed.
     */
    companion object {
        val instance: YsVendingIF
            get() = Helper.instance
    }

    private object Helper {
        val instance: YsVendingIF = YsVendingIF()
    }

    val isAuthSuccess get() = m_isAuthSuccess
    /**
     * 初始化
     */
    fun initialize(context: Context, map: MutableMap<String, Any>?) {
        println("$TAG initialize m_isInited: $m_isInited")
        if (!m_isInited) {
            m_isInited = true
            m_context = context
            m_initMap = map
            connectService()
        }
    }


    /**
     * @brief 设置回调监听
     */
    fun registerListener(listener: YsVendingListener?) {
        if (listener == null) {
            return
        }
        if (!mListenerList.contains(listener)) {
            mListenerList.add(listener)
        }
        val remote = ysVendingRemote
        if (remote == null) {
            return
        }
        remote.registerListener(listener)
    }

    /**
     * @brief 移除监听回调
     */
    fun unregisterListener(listener: YsVendingListener?) {
        if (listener == null) {
            return
        }
        if (mListenerList.contains(listener)) {
            mListenerList.remove(listener)
        }
        val remote = ysVendingRemote
        if (remote == null) {
            return
        }
        remote.unregisterListener(listener)
    }

    /**
     * @brief 出货函数, 调用本函数, 将异步返回结果。
     */
    @Throws(RemoteException::class)
    fun ship(map: MutableMap<Any?, Any?>, listener: YsResultListener?) {
        val remote = ysVendingRemote
        if (remote == null) {
            return
        }
        remote.ship(map, listener)
    }

    /**
     * A RemoteException from the remote call still propagates, because Kotlin does not check
     * exceptions.
     */
    fun doSomething(map: MutableMap<Any?, Any?>, listener: YsResultListener?) {
        val remote = ysVendingRemote
        if (remote == null) {
            return
        }
        remote.doSomething(map, listener)
    }

    /**
     * 支付请求。
     */
    @Throws(RemoteException::class)
    fun doPay(map: MutableMap<Any?, Any?>, listener: YsResultListener?) {
        val remote = ysVendingRemote
        if (remote == null) {
            return
        }
        remote.doPay(map, listener)
    }

    /**
     *  机芯通信接口。
     * @return 返回-1表示与驱动通信异常。
     */
    @Throws(RemoteException::class)
    fun sendMessage(map: MutableMap<Any?, Any?>?): Int {
        val remote = ysVendingRemote
        if (remote == null) {
            return -1
        }
        return remote.sendMessage(map)
    }

    /**
     * 与外设通信接口。
     */
    operator fun get(map: MutableMap<Any?, Any?>): MutableMap<String, Any> {
        val remote = ysVendingRemote
        val result: MutableMap<String, Any> = LinkedHashMap<String, Any>()
        if (remote == null) {
            return result
        }
        val maResult: Map<Any?, Any?> = remote[map]
        for (objectObjectEntry in maResult.entries) {
            if (objectObjectEntry.key == null || objectObjectEntry.value == null) {
                continue
            }
            result.put(objectObjectEntry.key.toString(), objectObjectEntry.value!!)
        }
        return result
    }

    /**
     * 去初始化
     */
    @Throws(RemoteException::class)
    fun deInit() {
        val remote = ysVendingRemote
        remote?.deInit()
    }

    /**
     * m_context!! throws if this runs before initialize. The rebind runnables check m_context
     * before calling it.
     */
    private fun connectService() {
        val intent = Intent()
        intent.setComponent(ComponentName("com.ys.vending", "com.ys.vending.service.YsService"))
        m_context!!.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * The remote is looked up again on every access through queryBinder(1), which costs one pool
     * call each time. It yields null when the pool is missing or the query fails.
     */
    private val ysVendingRemote: IYsVending?
        get() {
            val iBinder = queryBinder(1)
            var remote: IYsVending? = null
            if (iBinder != null) {
                remote = IYsVending.Stub.asInterface(iBinder)
            } else {
                println("$TAG getYsVendingRemote()  detectBinder is null")
            }
            return remote
        }


    /**
     * A RemoteException from the pool is logged and turned into null, so callers see the same
     * result as having no connection.
     */
    private fun queryBinder(binderCode: Int): IBinder? {
        try {
            if (mBinderPool != null) {
                return mBinderPool!!.queryBinder(binderCode)
            } else {
                println("$TAG queryBinder()  mBinderPool is null")
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
            println("$TAG queryBinder()  binderCode: $binderCode RemoteException e: $e")
        }
        return null
    }

    @Throws(RemoteException::class)
    fun deInitialize() {
        println("$TAG deInitialize")
        val remote = ysVendingRemote
        remote?.deInit()
    }
}
