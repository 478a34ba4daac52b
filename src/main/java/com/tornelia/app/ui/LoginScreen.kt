/*
 * One form serves both login and register, switched by a flag. Submitting calls the backend
 * through safeApi. On success, SessionManager.onLogin takes the token and user, and the root
 * screen then leaves this one. The typed fields are saveable and survive recreation, while busy
 * and error are plain state and reset.
 */
package com.tornelia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.tornelia.app.data.SessionManager
import com.tornelia.app.data.model.LoginRequest
import com.tornelia.app.data.model.RegisterRequest
import com.tornelia.app.data.remote.ApiClient
import com.tornelia.app.data.safeApi
import kotlinx.coroutines.launch

/** 登录 / 注册。Success hands the token and user to SessionManager.onLogin. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen() {
    var registering by rememberSaveable { mutableStateOf(false) }
    var account by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val action = if (registering) "注册" else "登录"

    // busy is set before launching, so the button disables at once and a second tap can't start a
    // parallel request.
    fun submit() {
        busy = true
        error = null
        scope.launch {
            safeApi {
                // Account and nickname are trimmed but the password is sent as typed. A blank
                // nickname is sent as null. The button enables only for a non-blank account and a
                // non-empty password, so a password of spaces still sends.
                if (registering) ApiClient.api.register(RegisterRequest(account.trim(), password, nickname.trim().ifBlank { null }))
                else ApiClient.api.login(LoginRequest(account.trim(), password))
            }
                .onSuccess { SessionManager.onLogin(it.token, it.user) }
                .onFailure { e -> error = e.message }
            // Cleared after whichever of the success or failure handlers ran.
            busy = false
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text(action) }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = account, onValueChange = { account = it }, singleLine = true,
                label = { Text(if (registering) "用户名" else "账号") }, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it }, singleLine = true, label = { Text("密码") },
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            if (registering) {
                OutlinedTextField(
                    value = nickname, onValueChange = { if (it.length <= 32) nickname = it }, singleLine = true,
                    label = { Text("昵称（选填）") }, modifier = Modifier.fillMaxWidth()
                )
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Empty fields don't send.
            Button(
                onClick = { submit() },
                enabled = !busy && account.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy) "请稍候…" else action) }
            // Switching modes clears the error but keeps account and password, so a user can flip
            // to register without retyping.
            TextButton(onClick = { registering = !registering; error = null }) {
                Text(if (registering) "已有账号，去登录" else "没有账号，去注册")
            }
        }
    }
}
