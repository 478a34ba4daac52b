/*
 * Picks the root screen from SessionManager's auth state and gives each signed-in user and each
 * opened post its own ViewModelStore. The stores live in ScopeStores, a ViewModel held by the
 * enclosing owner. Because ViewModelScope nests, a post's store sits inside the user scope's own
 * ScopeStores, and clearing the user scope clears them all. MainScreens switches tabs with
 * saveable state and lays an opened post over them.
 */
package com.tornelia.app.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tornelia.app.data.AuthState
import com.tornelia.app.data.SessionManager
import com.tornelia.app.ui.theme.TorneLiaTheme

/** 根界面：按登录态显示加载、登录页或主界面。The root screen MainActivity shows. */
@Composable
fun TorneLiaApp() {
    TorneLiaTheme {
        val auth by SessionManager.state.collectAsState()
        when (val a = auth) {
            // Shown until SessionManager settles whether a saved session exists.
            AuthState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            AuthState.LoggedOut -> LoginScreen()
            is AuthState.LoggedIn -> ViewModelScope(a.user.id) { MainScreens() }
        }
    }
}

/** 各作用域（登录用户、打开的笔记）的 ViewModelStore，存在外层 store 里，配置变更后仍在。 */
class ScopeStores : ViewModel() {
    /**
     * Keys are the ids passed to ViewModelScope. User ids and post ids never share a map, since
     * each nesting level gets its own ScopeStores.
     */
    val stores = mutableMapOf<Any, ViewModelStore>()
    /**
     * Clearing the holder clears every scoped store, so leaving a user scope also drops its open
     * posts' view models.
     */
    override fun onCleared() = stores.values.forEach { it.clear() }
}

/** [content] 里的 viewModel() 取自 [id] 自己的 store；离开界面时清除（配置变更除外）。 */
@Composable
private fun ViewModelScope(id: Any, content: @Composable () -> Unit) = key(id) {
    // Assumes the outer owner supplies a default factory, which an activity or a scope created
    // here does. The cast fails otherwise.
    val parent = LocalViewModelStoreOwner.current as HasDefaultViewModelProviderFactory
    val holder: ScopeStores = viewModel()
    val activity = LocalContext.current as Activity
    // Inside key(id), so a new id gets a new owner. It borrows the parent's factory and creation
    // extras.
    val owner = remember {
        object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory by parent {
            /**
             * getOrPut finds the existing store after recreation, because the holder outlived the
             * old activity.
             */
            override val viewModelStore = holder.stores.getOrPut(id) { ViewModelStore() }
        }
    }
    // Runs on logout, on closing a post, or when the id changes. During a configuration change it
    // keeps the store so the recreated activity reattaches to it.
    DisposableEffect(Unit) { onDispose { if (!activity.isChangingConfigurations) holder.stores.remove(id)?.clear() } }
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}

/**
 * Order matters: indices 0, 1 and 2 are the cases in the `when` below.
 */
private val tabs = listOf("首页" to Icons.Default.Home, "发布" to Icons.Default.AddCircle, "我的" to Icons.Default.Person)

/** 底部三栏；点开的笔记详情盖在其上，返回时回到原栏。 */
@Composable
private fun MainScreens() {
    // Saveable, so the selected tab and the open post survive recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var openPost by rememberSaveable { mutableStateOf<Long?>(null) }
    openPost?.let { id ->
        BackHandler { openPost = null }
        // Returning early takes the tabs out of composition. Their view models persist in the user
        // scope, and HomeScreen refreshes silently when it comes back. A closed post's store is
        // cleared, so reopening it loads fresh.
        ViewModelScope(id) { DetailScreen(id, onBack = { openPost = null }) }
        return
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                0 -> HomeScreen(onOpen = { openPost = it })
                1 -> PublishScreen(onCreated = { openPost = it })
                else -> ProfileScreen(onOpen = { openPost = it })
            }
        }
    }
}
