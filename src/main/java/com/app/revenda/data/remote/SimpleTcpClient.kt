/*
 * Connects a TCP channel on a background thread to the host and port of a URL, then switches it to
 * non-blocking mode and registers it with a selector for reads. Outgoing messages are wrapped in
 * DataPack frames. writeData only reports whether bytes went out, while sendEvent also polls for a
 * reply until a whole frame parses or the timeout passes. Both hold the client's monitor and first
 * drain stale bytes with a zero-timeout read. connect must have succeeded before either is used,
 * and state changes reach onSocketEvent as strings.
 */
package com.app.revenda.data.remote

import android.util.Log
import com.app.revenda.utils.DataPack
import java.net.InetSocketAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.NotYetConnectedException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import org.jetbrains.anko.doAsync

class SimpleTcpClient()
{
    lateinit var socket: SocketChannel
    var onSocketEvent:((String)->Unit)?=null
    var apiAddress=""
    /**
     * Default read timeout in milliseconds, counted in 500 ms sleeps: with 40000 the timer passes
     * 40000 only at 40500, so 81 empty polls (about 40.5 s of silence) are needed.
     */
    var timeOut=40000
    private val TAG="JSocket"
    private var isConnected=false
    private var isConnecting=false
    fun setConnected(value:Boolean){
        isConnected=value
    }
    val selector = Selector.open()
    fun isConnected():Boolean
    {
        try {
            if (this::socket.isInitialized && isConnecting.not() && isConnected) {
                // Probe read: on an idle socket it returns after one 500 ms sleep, and a closed
                // stream (-1) throws, which closes the client. It waits for a request in progress,
                // whose reply it would otherwise take.
                synchronized(this) { read(0) }
            }
        }
        catch (ex: Exception)
        {

            // A channel that is open but not yet connected is left as it is, so no disconnect
            // event fires.
            if(ex !is NotYetConnectedException) {
                close()
            }
            Log.d(TAG,ex.message ?: "" )

        }
        return isConnected
    }
    fun checkConnected(result:(Boolean)->Unit)
    {
        doAsync {
          result(isConnected())
        }
    }
    fun connect(apiAddress: String?=null ){
        // Keeps a second connect from starting while one is running; the finally block clears the
        // flag on success and on failure.
        if(isConnecting.not()) {
            isConnecting=true
            if (apiAddress!=null)
                this.apiAddress=apiAddress

            // The address is copied before the background block reads it.
            val addr = this.apiAddress

            doAsync {
                try {
                    val url = URL(addr)
                    socket = SocketChannel.open()
                    // A URL without an explicit port gives -1, which InetSocketAddress rejects, so
                    // that case ends in connect_error.
                    socket?.socket()?.connect(InetSocketAddress(url.host, url.port), 5000)
                    if (socket.isConnectionPending) {
                        socket.finishConnect()
                    }
                    Log.d(TAG, "connected");
                    with(socket) {


                        // In non-blocking mode read returns 0 when nothing is pending, which the
                        // polling loop in read relies on.
                        configureBlocking(false)
                        register(selector, SelectionKey.OP_READ)
                    }
                    setConnected(true)
                    onSocketEvent?.invoke("connected")

                } catch (ex: Exception) {
                    onSocketEvent?.invoke("connect_error")
                    Log.d(TAG, ex.message.toString())
                }finally {
                    isConnecting=false
                }

            }
        }
    }
    // Reads until a complete DataPack arrives (returns its payload) or the timeout passes (returns the raw bytes so far)
    private fun read(timeout:Int?=null) :ByteArray? {
        var data=ByteArray(0)
        val buffer=ByteBuffer.allocate(1024*32)
        var bytes=0
        var timer=0
        do {
            buffer.rewind()
            bytes=socket.read(buffer)
            // For -1 the range is empty, so nothing is appended before the exception below.
            for(i in 0..bytes-1){
                data+=buffer.get(i)
            }

            if(bytes==-1){
                throw Exception("Stream fechado ... reseta o socket ai brow!")
            }
            else if(bytes==0){
                if(timer>(timeout ?: timeOut)){
                    return data
                }
                timer+=500
                Thread.sleep(500)
            }
            else  if(bytes>0){
                val pack=DataPack()
                // Bytes build up across reads, so a frame split over several reads parses once its
                // last part arrives.
                if(pack.assign(ByteBuffer.wrap(data))){
                    return pack.data;
                }
                // Resetting here means the timeout measures silence, not total time.
                timer=0
            }
        }while (bytes!=-1);
       return null;
    }
    private fun write(message:ByteArray):Int{
        return socket.write(ByteBuffer.wrap(message))
    }
    fun writeData(message:ByteArray,callBack:((data:ByteArray,error:Boolean)->Unit)?)
    {
        doAsync {
            try {
                val writed= synchronized(this@SimpleTcpClient) {
                    read(0)
                    write(DataPack(data = message).toByteArray())
                }
                // The data argument is always empty; error is true when no bytes were written.
                callBack?.invoke(ByteArray(0),writed<=0)
            }
            catch(ex:Exception) {
                close()
                callBack?.invoke(ByteArray(0),true)
                Log.d(TAG,ex.message ?: "" );
            }
        }
    }
    fun sendEvent(message: ByteArray,callBack:((data:ByteArray,error:Boolean)->Unit)?) {
        doAsync {
            try {
                // One request at a time: another's read would take this reply
                val pack=synchronized(this@SimpleTcpClient) {
                    read(0)
                    write(DataPack(data = message).toByteArray())
                    // This read uses timeOut, because no timeout is passed.
                    read()
                }
                if(pack==null) {
                    callBack?.invoke(ByteArray(0), true)
                }
                else{
                    callBack?.invoke(pack,false)
                }
            }
            catch (ex:Exception){
                close()
                callBack?.invoke(ByteArray(0),false)
                Log.d(TAG,ex.message ?: "" );
            }
        }
    }

    fun close()
    {
        // The flag is cleared first, so isConnected returns false even when no socket was ever
        // created; the event fires in that case too.
        isConnected=false
        if(this::socket.isInitialized && socket.isOpen) {
            socket.close()
        }
        Log.d(TAG,"Desconectando...");
        onSocketEvent?.invoke("disconected")
    }
}
