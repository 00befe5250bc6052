/*
 * Each section's view model holds only a loading flag. Each subclass gets its own instance from a
 * ViewModelProvider, which keys by class. The virtual card's model adds a separate isLoading flag,
 * and the profile's holds nothing.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** A content section of the main screen: state is true while it loads. */
open class ContentViewModel : ViewModel() {
    val state = MutableLiveData<Boolean>()
}

class NewsViewModel : ContentViewModel()

class FaqViewModel : ContentViewModel()

class InfoViewModel : ContentViewModel()

class BannersViewModel : ContentViewModel()

class ServicesViewModel : ContentViewModel()

class FavoriteCardsViewModel : ContentViewModel()

class VirtualCardViewModel : ContentViewModel() {
    /**
     * Separate from state; per the tests, settings wait for this to be false.
     */
    val isLoading = MutableLiveData<Boolean>()
}

class ProfileViewModel : ViewModel()
