package app.device.GPS;

// Data of one satellite in view (element type of GpsData.satelliteInfo); no source fills it yet.
public class Satellite {
}
