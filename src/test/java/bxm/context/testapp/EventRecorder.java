/*
 * Listener bean "eventRecorder" that appends the simple class name of each application event it
 * receives to the public list, in the order the events arrive.
 */
package bxm.context.testapp;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component("eventRecorder")
public class EventRecorder implements ApplicationListener<ApplicationEvent> {

	public final List<String> events = new ArrayList<String>();

	public void onApplicationEvent(ApplicationEvent event) {
		this.events.add(event.getClass().getSimpleName());
	}
}
