/*
 * Application subclass adding nothing; inherited behaviour only.
 */
package ruslan.research;

import android.app.Application;

public class SPApp extends Application {

}
