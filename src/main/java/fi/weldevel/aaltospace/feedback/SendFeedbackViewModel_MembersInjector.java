/*
 * Supplies a SendFeedbackViewModel with its DataProvider. The Provider kept at construction is
 * queried in injectMembers, and injectDataProvider writes the value straight into the view model's
 * field. No null check is made, so whatever the provider returns is stored as it is.
 */
package fi.weldevel.aaltospace.feedback;

import dagger.MembersInjector;

import fi.weldevel.aaltospace.DataProvider;

import javax.inject.Provider;

public final class SendFeedbackViewModel_MembersInjector
    implements MembersInjector<SendFeedbackViewModel> {
  private final Provider<DataProvider> dataProvider;

  public SendFeedbackViewModel_MembersInjector(Provider<DataProvider> dataProvider) {
    this.dataProvider = dataProvider;
  }

  public static MembersInjector<SendFeedbackViewModel> create(
      Provider<DataProvider> dataProvider) {
    return new SendFeedbackViewModel_MembersInjector(dataProvider);
  }

  @Override
  public void injectMembers(SendFeedbackViewModel instance) {
    injectDataProvider(instance, dataProvider.get());
  }

  public static void injectDataProvider(SendFeedbackViewModel instance,
      DataProvider dataProvider) {
    instance.dataProvider = dataProvider;
  }
}
