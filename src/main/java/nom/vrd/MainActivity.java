/*
 * Main Linux activity, instance -1, paired with MainLinuxService; its task label starts "Linux
 * -1", and its launched flag is static.
 */
package nom.vrd;

public class MainActivity extends LinuxActivity {

    public static boolean launched;

    @Override
    public final boolean isLaunched() {
    	return launched;
    }

    @Override
    public final void markLaunched() {
    	launched = true;
    }
    
    @Override
    public final int getGeneration() {
    	return -1;
    }
    
    @Override
    public final Class getServiceClass() {
    	return MainLinuxService.class;
    }

}
