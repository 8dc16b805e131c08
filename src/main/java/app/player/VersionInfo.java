/*
 * Holds a version label made from a build number and a fixed build time, and creates the concrete
 * Player.
 */
package app.player;

import java.sql.Date;
import java.util.GregorianCalendar;

public class VersionInfo
{
  	private static final long buildTime = (new GregorianCalendar(2023, 3, 10)).getTime().getTime();
	
	public static final String version = "V17.1.0 (build " + "465" + ", " + new Date(buildTime) + ")";

	public static Player createPlayer()
    {
        return new engine.PlayerImpl();
    }
}
