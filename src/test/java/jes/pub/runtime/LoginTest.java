package jes.pub.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jes.tools.ObjectBuilder;

import org.junit.Test;

public class LoginTest {

	@Test
	public void clearAttributesRemovesKeysWithThePrefix() {
		Login login = new Login("t");
		login.setAttribute("INST_AUTHORITY\tA", "a");
		login.setAttribute("INST_AUTHORITY\tB", "b");
		login.setAttribute("LAST_SELECTED_INSTANCE", "x");
		login.clearAttributes("INST_AUTHORITY");
		assertNull(login.getAttribute("INST_AUTHORITY\tA"));
		assertNull(login.getAttribute("INST_AUTHORITY\tB"));
		assertEquals("x", login.getAttribute("LAST_SELECTED_INSTANCE"));
	}

	@Test
	public void attributeIsBuiltOnceEvenWhenNull() {
		Login login = new Login("t");
		final int[] builds = { 0 };
		ObjectBuilder<Object> builder = new ObjectBuilder<Object>() {
			@Override
			public Object getObject() {
				builds[0]++;
				return null;
			}
		};
		login.getAttribute("INSTPARENT_", builder);
		login.getAttribute("INSTPARENT_", builder);
		assertEquals(1, builds[0]);
	}
}
