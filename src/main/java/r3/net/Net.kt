/*
 * Address helpers: a total order on socket addresses and an IPv4 datagram socket per interface.
 */
package r3.net

import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException

/** Orders by address length, then address bytes (unsigned), then port; 0 only when all are equal. */
fun compare(a: InetSocketAddress, b: InetSocketAddress): Int {
    val x = a.address?.address ?: ByteArray(0)
    val y = b.address?.address ?: ByteArray(0)
    if (x.size != y.size) return x.size.compareTo(y.size)
    for (i in x.indices) {
        val c = (x[i].toInt() and 0xFF).compareTo(y[i].toInt() and 0xFF)
        if (c != 0) return c
    }
    return a.port.compareTo(b.port)
}

/**
 * A datagram socket on [port] for this interface, which must have an IPv4 address. It binds the
 * IPv4 wildcard address, as on Linux a socket bound to a unicast address receives no broadcasts;
 * the sockets of all interfaces share the port through reuseAddress.
 */
fun NetworkInterface.createIP4DatagramSocket(port: Int): DatagramSocket {
    if (inetAddresses.toList().none { it is Inet4Address }) throw SocketException("No IPv4 address on $name")
    return DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), port))
    }
}
