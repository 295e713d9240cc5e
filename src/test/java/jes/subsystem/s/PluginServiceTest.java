package jes.subsystem.s;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jes.beehive.entity.BeforeSubmitCheck;
import jes.subsystem.PluginCaller;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

public class PluginServiceTest {

	public static class Check implements BeforeSubmitCheck {
		public String beforeSubmit(String reportId, String bankId) {
			return "checked " + reportId;
		}
	}

	private final List<String> results = new ArrayList<String>();
	private final PluginCaller<BeforeSubmitCheck> caller = new PluginCaller<BeforeSubmitCheck>() {
		@Override
		public void call(BeforeSubmitCheck plugin) {
			results.add(plugin.beforeSubmit("R01", "1000"));
		}
	};

	private PluginService service() {
		StaticApplicationContext context = new StaticApplicationContext();
		context.registerSingleton("check", Check.class);
		PluginService service = new PluginService();
		ReflectionTestUtils.setField(service, "applicationContext", context);
		return service;
	}

	@Test
	public void callsEveryBeanOfARegisteredExtensionPoint() {
		PluginService service = service();
		service.register(BeforeSubmitCheck.class);
		service.forEach(BeforeSubmitCheck.class, caller);
		assertEquals("[checked R01]", results.toString());
	}

	@Test(expected = IllegalStateException.class)
	public void refusesAnUnregisteredExtensionPoint() {
		service().forEach(BeforeSubmitCheck.class, caller);
	}
}
