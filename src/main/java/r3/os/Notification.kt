/*
 * Routes notifications through a replaceable function that only logs until a platform assigns one.
 */
package r3.os

import r3.io.log

object Notification{
    var systemImplementation:(String)->Unit={
        log("Notification has not been implemented.")
    }

    fun notify(msg:String){

        systemImplementation(msg)
    }
}
