// The empty native library "pjsua2" that SetPJSUA2 loads; the stack itself is the Java stand-in in stubs/android/org/pjsip/pjsua2.
void pjsua2_stand_in(void) {}
