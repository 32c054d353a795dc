package eu.quamera.pia

/* Does nothing */
inline fun Any.assertDebug(expected:Boolean, message:String) {
}
