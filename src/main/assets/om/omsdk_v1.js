// Stand-in for the Open Measurement service script: the OM stand-in in stubs/src/main/java
// receives this text with each native ad session and measures nothing with it.
var omidStandIn = { version: "stand-in" };
