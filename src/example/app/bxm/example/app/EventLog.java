/*
 * Records, in arrival order, the event class of every event the Spring context delivers to this
 * listener, and toString prints that list.
 */
package bxm.example.app;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Keeps the names of the events its context publishes.
 */
@Component("eventLog")
public class EventLog implements ApplicationListener<ApplicationEvent> {

	private final List<String> events = new ArrayList<String>();

	public void onApplicationEvent(ApplicationEvent event) {
		// Keeps the simple name only, not the event object.
		this.events.add(event.getClass().getSimpleName());
	}

	@Override
	public String toString() {
		return "EventLog " + this.events;
	}
}
