package avacs;

import static avacs.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start("Servers: http://127.0.0.1:9|http://127.0.0.1:9\n");
	}

	@Test
	public void splashThenAnyKeyOpensMainMenuOverTheBaseLists() throws Exception {
		assertEquals(25, top().left);
		until("the splash to end", () -> ((unnamed.ChoiceWidget) top()).splashImage == null);
		key('5');
		until("the main menu", () -> top() != null && top().actionId == -1);
		assertNotNull(base(30));
		assertNotNull(base(32));
		assertEquals(1, menus.activeItems.size());
	}
}
