// Stand-in for the GoCoder streaming SDK's WOWZAudioDevice (the microphone source), written for
// this project. Nothing is recorded: an unlicensed broadcast never starts.
package com.lanteza.gocoder.sdk.api.devices;

public class WOWZAudioDevice {
}
