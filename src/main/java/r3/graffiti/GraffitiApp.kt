/*
 * Sends the library's info, debug and error log calls to Android's Log under the "Graffiti" tag.
 */
package r3.graffiti

import android.app.Application
import android.util.Log
import r3.io.debug
import r3.io.log
import r3.io.logError

class GraffitiApp : Application(){

    override fun onCreate() {
        super.onCreate()
        initLogging()
    }

    companion object {
        const val TAG = "Graffiti"

        /**
         * Runs when the companion is first loaded, so logging is set up even before onCreate,
         * which sets it up again.
         */
        init {
            initLogging()
        }

        fun initLogging(){
            log = { msg: String ->
                Log.i(TAG, msg)
            }
            debug = { msg: String ->
                Log.d(TAG, msg)
            }
            // Chooses the Log.e overload by whether a throwable was given.
            logError = { message: String, throwable: Throwable? ->
                if(throwable != null){
                    Log.e(TAG, message, throwable)
                }else{
                    Log.e(TAG, message)
                }
            }
        }
    }
}
