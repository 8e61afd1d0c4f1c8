/*
 * Assigns a LinkViewModel into a LinkActivity's linkViewModel field. injectMembers pulls a value
 * from the provider on each call and hands it to the static injectLinkViewModel, which writes the
 * field directly.
 */
package com.raltetia.roktsdk.internal.linkscreen;

import com.raltetia.roktsdk.internal.viewmodel.LinkViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("checkstyle:LineLength")
public final class LinkActivity_MembersInjector implements MembersInjector<LinkActivity> {
  private final Provider<LinkViewModel> linkViewModelProvider;

  public LinkActivity_MembersInjector(Provider<LinkViewModel> linkViewModelProvider) {
    this.linkViewModelProvider = linkViewModelProvider;
  }

  public static MembersInjector<LinkActivity> create(
      Provider<LinkViewModel> linkViewModelProvider) {
    return new LinkActivity_MembersInjector(linkViewModelProvider);
  }

  @Override
  public void injectMembers(LinkActivity instance) {
    injectLinkViewModel(instance, linkViewModelProvider.get());
  }

  public static void injectLinkViewModel(LinkActivity instance, LinkViewModel linkViewModel) {
    // The field is written from outside the activity class, so it cannot be private.
    instance.linkViewModel = linkViewModel;
  }
}
