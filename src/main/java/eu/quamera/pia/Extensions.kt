package eu.quamera.pia

/* Does nothing */
inline fun assertDebug(source:Any, expected:Boolean, message:String) {
}
