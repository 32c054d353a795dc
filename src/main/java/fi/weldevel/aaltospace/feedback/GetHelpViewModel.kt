/*
 * Holds the help screen's state as LiveData, starting from ViewState.initial and updated once both
 * the FAQ stream and the category stream from the injected service have delivered. load replaces
 * any running subscription and onCleared cancels it, so only one load feeds the state at a time.
 */
package fi.weldevel.aaltospace.feedback

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.utils.RxUtils
import javax.inject.Inject
import rx.Observable
import rx.Subscription

class GetHelpViewModel(identity: Identity, baseFacility: BaseFacility?) : ViewModel() {

    @Inject
    lateinit var service: IRealService

    private val _state = MutableLiveData(ViewState.initial(identity, baseFacility))
    val state: LiveData<ViewState> = _state

    init {
        // Runs after _state is initialised, because Kotlin runs initialisers in declaration order;
        // service must be injected before load is called.
        SpaceApplication.getAppComponent().inject(this)
    }

    private val currentState: ViewState
        get() = _state.value!!

    private var loadSubscription: Subscription? = null

    fun load() {
        val faqEntriesObservable = service.faqEntries()
        val feedbackCategoriesObservable = service.feedbackCategories()

        loadSubscription?.unsubscribe()
        // combineLatest waits until both streams have emitted, then emits again on each later
        // value from either; each list is sorted by ascending order, so orders 3, 1, 2 become 1,
        // 2, 3.
        loadSubscription = Observable.combineLatest(faqEntriesObservable, feedbackCategoriesObservable) { faq, categories ->
            Pair(faq, categories)
        }.compose(RxUtils.applySchedulers())
            .subscribe(
                {
                    _state.value = currentState.copy(
                        faqEntries = it.first.sortedBy { it.order },
                        feedbackCategories = it.second.sortedBy { it.order },
                        loading = false
                    )

                },
                RxUtils.error("Foobar")
            )
    }

    override fun onCleared() {
        loadSubscription?.unsubscribe()
        super.onCleared()
    }

    class GetHelpViewModelFactory(private val identity: Identity, private val baseFacility: BaseFacility?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a GetHelpViewModel.
            return GetHelpViewModel(identity = identity, baseFacility = baseFacility) as T
        }
    }

}
