/*
 * Hilt module that builds the app's singleton network and repository graph. A single logging
 * interceptor feeds one OkHttpClient. That client backs the Retrofit instance behind
 * ParentAuthApi, and FirebaseFamilyCloudRepository uses it directly. RemoteAuthRepository wraps
 * the generated API. InMemoryFamilyRepository combines the cloud repository, session store,
 * application and the shared Gson. Hilt resolves providers by parameter type, so declaration order
 * does not matter.
 */
package hong.writerpro.com.jinduoduo.core.di

import android.app.Application
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import hong.writerpro.com.jinduoduo.core.SessionStore
import hong.writerpro.com.jinduoduo.data.auth.AuthRepository
import hong.writerpro.com.jinduoduo.data.auth.RemoteAuthRepository
import hong.writerpro.com.jinduoduo.data.cloud.FamilyCloudRepository
import hong.writerpro.com.jinduoduo.data.cloud.FirebaseFamilyCloudRepository
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.data.family.InMemoryFamilyRepository
import hong.writerpro.com.jinduoduo.data.remote.ParentAuthApi
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides
    @Singleton
    fun provideLoggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, not headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(
        loggingInterceptor: HttpLoggingInterceptor,
    ): OkHttpClient {
        return OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(
        client: OkHttpClient,
    ): Retrofit {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("jinduoduo.authBaseUrl") ?: "https://auth-service.example/jc-auth/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @Provides
    @Singleton
    fun provideParentAuthApi(
        retrofit: Retrofit,
    ): ParentAuthApi {
        return retrofit.create(ParentAuthApi::class.java)
    }

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    @Provides
    @Singleton
    fun provideAuthRepository(
        api: ParentAuthApi,
    ): AuthRepository {
        return RemoteAuthRepository(api)
    }

    @Provides
    @Singleton
    fun provideFamilyRepository(
        cloudRepository: FamilyCloudRepository,
        sessionStore: SessionStore,
        application: Application,
        gson: Gson,
    ): FamilyRepository {
        // Gets the same Gson instance as the cloud repository.
        return InMemoryFamilyRepository(cloudRepository, sessionStore, application, gson)
    }

    @Provides
    @Singleton
    fun provideFamilyCloudRepository(
        client: OkHttpClient,
        gson: Gson,
    ): FamilyCloudRepository {
        // Shares the auth client, so cloud calls use the same timeouts and logging.
        return FirebaseFamilyCloudRepository(client, gson)
    }
}
