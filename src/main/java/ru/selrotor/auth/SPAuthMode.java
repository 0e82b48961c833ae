package ru.selrotor.auth;

/**
 * Modes accepted by SPAuthManager.auth; numbering starts at 1.
 */
public interface SPAuthMode {
    int LOCAL = 1;
	int SERVER = 2;
    // локальная авторизация, при неудаче - серверная
  	int COMBINATE = 3;
   // режим авторизации по данным, полученным при регистрации,
    // без обращения к серверу
	int FROM_REG = 4;

    // Смена пароля
    int CHANGE_PASSWRD = 5;
}
