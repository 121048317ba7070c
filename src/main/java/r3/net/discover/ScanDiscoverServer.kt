/*
 * Answers UDP discovery probes by sending the serialized peer address info back to whoever sent
 * each datagram. start walks the host's network interfaces and skips loopback, down, virtual and
 * address-less ones. For each remaining interface it opens an IPv4 datagram socket on the fixed
 * port, records it in receiveList and starts one thread that loops receive-then-reply. close
 * closes every recorded socket, so a thread blocked in receive gets a SocketException and exits.
 */
package r3.net.discover

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.util.ArrayList
import java.util.Collections
import kotlin.concurrent.thread
import r3.io.log
import r3.io.serialize
import r3.net.createIP4DatagramSocket

class ScanDiscoverServer(info: PeerAddressInfo) : Closeable
{
    // Serialized once at construction, so every reply carries these same bytes even if info
    // changes later.
    private val data = info.serialize()
    // Every interface binds this same port.
    private val scanPort = 52852
    // Filled by start and read by close without synchronization, so close only reaches sockets
    // recorded before it runs.
    private val receiveList = ArrayList<InfSock>()

    class InfSock(val inf: NetworkInterface, val sock: DatagramSocket)
    {
        override fun toString(): String
        {
            return "InfSock: inf=${inf.name}, sock=${sock.localSocketAddress}"
        }
    }

    fun start(daemon: Boolean = true): List<Thread>
    {
        val threads = ArrayList<Thread>()
        for (inf in NetworkInterface.getNetworkInterfaces())
        {
            if (inf.isLoopback || !inf.isUp || inf.isVirtual) continue
            // Skip interfaces without any address
            if (Collections.list(inf.inetAddresses).isEmpty()) continue
            try
            {
                // If this throws, the outer catch logs it and the loop continues, so the returned
                // list has threads only for interfaces whose socket opened.
                val socket = inf.createIP4DatagramSocket(scanPort)
                receiveList.add(InfSock(inf, socket))
                threads.add(thread(name = "ScanDiscoverIP4Server-${inf.name}", isDaemon = daemon)
                {
                    // The probe's content is never read; only its sender address and port are used
                    // for the reply.
                    val receiveBuf = ByteArray(1500)
                    val receivePacket = DatagramPacket(receiveBuf, receiveBuf.size)
                    while (!Thread.interrupted())
                    {
                        try
                        {
                            socket.receive(receivePacket)
                            socket.send(DatagramPacket(data, data.size, receivePacket.address, receivePacket.port))
                        }
                        catch (e: SocketException) { break }
                        catch (e: Exception) { if (!Thread.interrupted()) log("ScanDiscoverIP4Server: Error receiving packet: ${e.message}"); break }
                    }
                })
            }
            catch (e: Exception) { log("ScanDiscoverIP4Server: $e on $inf") }
        }
        return threads
    }

    override fun close()
    {
        for (infSock in receiveList)
        {
            try
            {
                infSock.sock.close()
            }
            catch (e: Exception) { log("ScanDiscoverIP4Server: $e") }
        }
    }
}
