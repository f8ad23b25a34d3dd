/*
 * Contract for tracking the signed-in consumer: logging in and out, querying the current user, and
 * changing the stored username or password in place.
 */
package com.brideza.walletmaster.service;

import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.domain.ConsumerUser;
import com.brideza.walletmaster.domain.Password;

public interface AuthenticationService {
    void logConsumerIn(ConsumerUser user, ConsumerProfile profile);
    
    void logConsumerOut();
    
    ConsumerUser loggedInConsumer();
    
    boolean isLoggedIn();
    
    void updateUsername(String username);
    
    void updatePassword(String password);
    
    void updatePassword(Password password);
}
