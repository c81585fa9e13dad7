/*
 * Empty component "profiledBean", registered only while the "loader-test" profile is active.
 */
package bxm.context.testapp;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component("profiledBean")
@Profile("loader-test")
public class ProfiledBean {
}
