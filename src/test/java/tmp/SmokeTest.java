package tmp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void starts() { assertEquals("Passport Scanner", RuntimeEnvironment.getApplication().getString(com.elnetro.vectonepassportscanner.R.string.app_name)); }
}
