// Verification script of the stand-in ad server: named by the VAST AdVerifications; it measures nothing.
