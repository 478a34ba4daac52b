package com.tornelia.app.ui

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.tornelia.app.data.AuthState
import com.tornelia.app.data.SessionManager
import com.tornelia.app.ui.theme.TorneLiaTheme

/** 根界面：按登录态显示加载、登录页或主界面。The root screen MainActivity shows. */
@Composable
fun TorneLiaApp() {
    TorneLiaTheme {
        val auth by SessionManager.state.collectAsState()
        when (auth) {
            AuthState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            AuthState.LoggedOut -> LoginScreen()
            is AuthState.LoggedIn -> MainScreens()
        }
    }
}

private val tabs = listOf("首页" to Icons.Default.Home, "发布" to Icons.Default.AddCircle, "我的" to Icons.Default.Person)

/** 底部三栏；点开的笔记详情盖在其上，返回时回到原栏。 */
@Composable
private fun MainScreens() {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var openPost by rememberSaveable { mutableStateOf<Long?>(null) }
    openPost?.let { id ->
        BackHandler { openPost = null }
        DetailScreen(id, onBack = { openPost = null })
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
