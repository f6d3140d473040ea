// Stand-in for the host's builder type X.1Imv that the feed space adaptation X.1Imu is given.
package X

class `1Imv`
