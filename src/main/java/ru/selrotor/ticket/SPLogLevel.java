package ru.selrotor.ticket;

/**
 * Higher values mean more severe; code tests levels with >= ERROR_LEVEL, so new levels must be
 * placed by number, not by order of declaration.
 */
public interface SPLogLevel {
    /**
     * Уровень для безусловного логирования
     */
    int DEBUG_LEVEL = 0;
    /**
     * Уровень для обычного логирования, все то что нам надо в дебаге
     */
    int LOG_LEVEL = 10;
    /**
     * Уровень для важных логов разработки, то что можно отсылать в инфе пользователю и команде тестировщиков
     */
    int INFORM_LEVEL = 20;
    /**
     * Для прилиминарного тестирования более сложных функций, чем простые логи, с дополнительным счетом памяти и времени
     */
    int PROFILE_TIME_LEVEL = 25;
    /**
     * Для записи потребления памяти и времени
     */
    int PROFILE_LEVEL = 30;
    /**
     * Уровень для отлова той или иной ошибки, но не исключения
     */
    int ERROR_LEVEL = 80;
    /**
     * Уровень для ошибки, выраженной кидаемым исключением
     */
    int EXCEPTION_LEVEL = 90;
    /**
     * Уровень для ошибки, выраженной окончательно прекращением остановкой приложения
     */
    int CRASH_LEVEL = 100;
    /**
     * Уровень для логов, посылаемых пользователем до тикета с информацией об ошибке
     */
    int BUG_REPORT_LEVEL = 85;
}
