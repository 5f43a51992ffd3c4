/*
 * Instance 2 of the Linux activity, paired with LinuxService2; its launched flag is static, so it
 * outlives any single activity object.
 */
package nom.vrd;

public class LinuxActivity2 extends LinuxActivity {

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
    	return 2;
    }
    
    @Override
    public final Class getServiceClass() {
    	return LinuxService2.class;
    }
}
