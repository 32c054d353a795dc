/*
 * Activity-scoped Dagger subcomponent whose inject fills a LoginActivity's members from
 * LoginModule's bindings and returns that activity.
 */
package fi.weldevel.aaltospace.login;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.di.modules.LoginModule;
import fi.weldevel.aaltospace.di.scopes.ActivityScope;

@ActivityScope
@Subcomponent(modules = LoginModule.class)
public interface LoginComponent {
    LoginActivity inject(LoginActivity activity);
}
