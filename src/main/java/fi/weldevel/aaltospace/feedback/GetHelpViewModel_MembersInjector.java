/*
 * Puts an IRealService into a GetHelpViewModel. The constructor and create only keep the Provider,
 * and nothing is fetched until injectMembers. Each call to injectMembers calls get and passes the
 * result to injectService, a static setter that can also be used on its own.
 */
package fi.weldevel.aaltospace.feedback;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.api.IRealService;

import javax.inject.Provider;

public final class GetHelpViewModel_MembersInjector
    implements MembersInjector<GetHelpViewModel> {
  private final Provider<IRealService> serviceProvider;

  public GetHelpViewModel_MembersInjector(Provider<IRealService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  public static MembersInjector<GetHelpViewModel> create(
      Provider<IRealService> serviceProvider) {
    return new GetHelpViewModel_MembersInjector(serviceProvider);
  }

  @Override
  public void injectMembers(GetHelpViewModel instance) {
    injectService(instance, serviceProvider.get());
  }

  public static void injectService(GetHelpViewModel instance, IRealService service) {
    instance.service = service;
  }
}
